package com.zalbebex;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.block.Block;

/** Starts the stand-in game once for all tests, with another mod's content registered before the registries freeze. */
public final class TestGame {
	public static Item otherSword;
	public static Block otherOre;
	public static EntityType<?> otherMob;
	private static Minecraft minecraft;

	private TestGame() {}

	public static synchronized Minecraft start() throws Exception {
		if (minecraft != null) return minecraft;
		Bootstrap.m_135870_();
		otherSword = Registry.m_122961_(BuiltInRegistries.f_257033_, "othermod:ruby_sword", new SwordItem(500));
		otherOre = Registry.m_122961_(BuiltInRegistries.f_256975_, "othermod:ruby_ore", new Block(3.0F, 0, true, true));
		Registry.m_122961_(BuiltInRegistries.f_257033_, "othermod:ruby_ore", new BlockItem(otherOre));
		otherMob = Registry.m_122961_(BuiltInRegistries.f_256780_, "othermod:goblin", new EntityType<>(MobCategory.MONSTER));
		minecraft = Main.start(Path.of("").toAbsolutePath(), "Tester");
		Thread loop = new Thread(minecraft::run, "Render thread");
		loop.setDaemon(true);
		loop.start();
		return minecraft;
	}

	/** Runs on the client thread and waits for the result. */
	public static <T> T onClient(Supplier<T> task) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		minecraft.execute(() -> {
			try {
				result.complete(task.get());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(10, TimeUnit.SECONDS);
	}

	public static void onClient(Runnable task) throws Exception {
		onClient(() -> {
			task.run();
			return null;
		});
	}

	public static boolean waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean()) return true;
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}

	/** Clicks the middle of the screen's widget whose label contains the text, as the mouse would. */
	public static void click(String label) throws Exception {
		onClient(() -> {
			AbstractWidget widget = widget(minecraft.f_91080_, label);
			if (widget == null) throw new AssertionError("No widget '" + label + "' on " + minecraft.f_91080_);
			minecraft.mouseClicked(widget.m_252754_() + widget.m_5711_() / 2.0, widget.m_252907_() + widget.m_93694_() / 2.0, 0);
		});
	}

	public static AbstractWidget widget(Screen screen, String label) {
		for (GuiEventListener child : screen.m_6702_()) {
			if (child instanceof AbstractWidget w && w.m_6035_() != null && w.m_6035_().getString().contains(label)) return w;
		}
		return null;
	}
}
