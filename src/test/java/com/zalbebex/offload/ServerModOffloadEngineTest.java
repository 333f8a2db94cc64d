/*
 * Tests the offload engine singleton against one integrated server, started once for all tests.
 * Guests join under names whose mod lists are registered first, and the tests read back the packet
 * lines each guest received. The checks cover which items, blocks, entities, particles, sounds,
 * payloads, registries, tags and commands reach a guest without the mod, and how proxy items sent
 * back by such a guest become the host's originals. They also cover login disconnects the engine
 * overrides, the resource pack offer, chunk disguising and culling by view distance, and clearing
 * before a registry freezes. Engine and server are shared static state, so every test uses its own
 * guest name.
 */
package com.zalbebex.offload;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.zalbebex.TestGame;
import com.zalbebex.core.NexusProfileManager;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundCommandsPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetSimulationDistancePacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateTagsPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagNetworkSerialization;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerModOffloadEngineTest {
	/**
	 * A single engine instance serves every test, so manifests registered by one test are still
	 * registered in later ones.
	 */
	private static final ServerModOffloadEngine ENGINE = ServerModOffloadEngine.getInstance();
	private static IntegratedServer server;

	@BeforeAll
	static void host() throws Exception {
		TestGame.start();
		server = new IntegratedServer("Offload World");
	}

	/**
	 * Returns the Connection found through the named player's f_8906_ and f_9742_ fields. Tests
	 * push clientbound packets into it with m_129512_, and the guest sees them as the engine has
	 * rewritten them.
	 */
	private static Connection connection(String name) {
		return TestGame.player(server, name).f_8906_.f_9742_;
	}

	private static ItemStack sword() {
		return new ItemStack(TestGame.otherSword, 1);
	}

	@Test
	void guestModListDecidesWhatIsSafeToSend() throws Exception {
		// A guest that lists othermod should get the mod's items unchanged; a guest with an empty
		// list should get a proxy.
		ENGINE.registerGuestModManifest("Modded", Set.of("othermod"));
		ENGINE.registerGuestModManifest("Plain", Set.of());
		try (TestGame.Guest modded = TestGame.join(server, "Modded"); TestGame.Guest plain = TestGame.join(server, "Plain")) {
			connection("Modded").m_129512_(new ClientboundContainerSetSlotPacket(0, 1, 3, sword()));
			connection("Plain").m_129512_(new ClientboundContainerSetSlotPacket(0, 1, 3, sword()));
			// The modded guest sees the ruby sword as is. The plain guest's copy must be an iron
			// sword that keeps the original id in a __NexusOffloadOriginalId tag.
			assertEquals("ClientboundContainerSetSlotPacket[m_131991_=0, m_182716_=1, m_131994_=3, m_131995_=1 othermod:ruby_sword]",
				modded.line("ClientboundContainerSetSlotPacket"));
			String proxied = plain.line("ClientboundContainerSetSlotPacket");
			assertTrue(proxied.contains("minecraft:iron_sword") && proxied.contains("__NexusOffloadOriginalId:\"othermod:ruby_sword\""), proxied);
		}
		ENGINE.registerGuestModManifest("/127.0.0.1:50123", Set.of("othermod"));
		assertTrue(ENGINE.doesGuestHaveMod("/127.0.0.1:50124", "othermod"), "an unknown loopback guest came through the tunnel");
		assertFalse(ENGINE.doesGuestHaveMod("/198.51.100.4:41000", "othermod"), "an unknown remote guest is vanilla");
	}

	@Test
	void unmoddedGuestGetsProxiesAndNoPacketItCannotRead() throws Exception {
		ENGINE.registerGuestModManifest("Vanilla1", Set.of());
		try (TestGame.Guest guest = TestGame.join(server, "Vanilla1")) {
			Connection conn = connection("Vanilla1");
			conn.m_129512_(new ClientboundBlockUpdatePacket(new BlockPos(1, 2, 3), TestGame.otherOre.m_49966_()));
			conn.m_129512_(new ClientboundAddEntityPacket(77, UUID.randomUUID(), 0, 64, 0, 0, 0, TestGame.otherMob, 0, new Vec3(0, 0, 0), 0));
			conn.m_129512_(new ClientboundCustomPayloadPacket(new ResourceLocation("othermod", "sync"), new byte[0]));
			conn.m_129512_(new ClientboundLevelParticlesPacket(TestGame.otherParticle, false, 0, 0, 0, 0, 0, 0, 0, 40));
			conn.m_129512_(new ClientboundSoundPacket(BuiltInRegistries.f_256894_.m_263177_(TestGame.otherSound), SoundSource.BLOCKS, 0, 0, 0, 1, 1, 0));
			// This packet is sent last and carries nothing modded, so once it has arrived the
			// earlier packets have been handled and can be checked.
			conn.m_129512_(new ClientboundSetSimulationDistancePacket(5));
			assertTrue(guest.receivedLine("ClientboundSetSimulationDistancePacket[simulationDistance=5]"));

			String block = guest.line("ClientboundBlockUpdatePacket");
			assertFalse(block.contains("othermod"), block);
			// The modded mob must reach the guest as minecraft:zombie, and the modded particle as
			// the value 12.
			assertTrue(guest.line("ClientboundAddEntityPacket").contains("m_131508_=minecraft:zombie"));
			assertTrue(guest.line("ClientboundLevelParticlesPacket").contains("m_132321_=12"));
			String sound = guest.line("ClientboundSoundPacket");
			assertTrue(sound.contains("key=ResourceKey[minecraft:sound_event / minecraft:") && !sound.contains("othermod"), sound);
			// A payload on the mod's channel must be dropped, not rewritten.
			assertTrue(guest.received().stream().noneMatch(line -> line.startsWith("ClientboundCustomPayloadPacket")));
		}
	}

	@Test
	void hotfixSanitizesLoginRegistriesTagsAndCommands() throws Exception {
		ENGINE.registerGuestModManifest("Vanilla2", Set.of());
		// Adds a modded entry to the synced registries before the guest joins, so the login packet
		// has something to strip.
		server.m_206579_().syncedRegistries().m_128365_("othermod:mana_type",
			TagParser.m_129359_("{type:\"othermod:mana_type\",value:[{name:\"othermod:arcane\",id:0,element:{}}]}"));
		try (TestGame.Guest guest = TestGame.join(server, "Vanilla2")) {
			String login = guest.line("ClientboundLoginPacket");
			assertTrue(login.contains("minecraft:worldgen/biome") && !login.contains("othermod"), login);
			Connection conn = connection("Vanilla2");
			// These are the numeric item registry ids of the modded sword and of Items.f_42436_,
			// used to build a tag payload that mixes vanilla and modded entries.
			int swordId = BuiltInRegistries.f_257033_.m_7447_(TestGame.otherSword);
			int breadId = BuiltInRegistries.f_257033_.m_7447_(Items.f_42436_);
			ResourceKey<? extends Registry<?>> items = new ResourceKey<>(new ResourceLocation("root"), new ResourceLocation("item"));
			conn.m_129512_(new ClientboundUpdateTagsPacket(Map.of(items, TagNetworkSerialization.NetworkPayload.of(Map.of(
				new ResourceLocation("minecraft", "food"), new IntArrayList(new int[] {breadId, swordId}),
				new ResourceLocation("othermod", "gems"), new IntArrayList(new int[] {swordId}))))));
			String tags = guest.line("ClientboundUpdateTagsPacket");
			// The vanilla tag keeps only breadId, and a tag in the mod's namespace is dropped
			// whole.
			assertTrue(tags.contains("minecraft:food=[" + breadId + "]") && !tags.contains("othermod:gems"), tags);

			// An argument node of the mod's argument type, with suggestions from othermod:powers,
			// must reach the guest with minecraft:ask_server instead.
			var argument = new ClientboundCommandsPacket.ArgumentNodeStub("power", TestGame.otherArgument.unpack(null), new ResourceLocation("othermod", "powers"));
			conn.m_129512_(new ClientboundCommandsPacket(List.of(new ClientboundCommandsPacket.Entry(argument))));
			assertEquals("ClientboundCommandsPacket[power(minecraft:ask_server)]", guest.line("ClientboundCommandsPacket"));
		}
	}

	@Test
	void inboundCreativeAndClickPacketsGetTheHostsOriginalItemBack() throws Exception {
		ENGINE.registerGuestModManifest("Vanilla3", Set.of());
		try (TestGame.Guest guest = TestGame.join(server, "Vanilla3")) {
			ServerPlayer player = TestGame.player(server, "Vanilla3");
			// translateItemStackForGuest turns the modded sword into an Items.f_42393_ proxy for
			// this vanilla guest, which is the item such a guest would send back.
			ItemStack proxy = ENGINE.translateItemStackForGuest(sword(), "Vanilla3");
			assertEquals(Items.f_42393_, proxy.m_41720_());
			var pipeline = connection("Vanilla3").channel().pipeline();
			// fireChannelRead feeds the packets in as if the guest had sent them, so they pass
			// through the whole inbound pipeline.
			pipeline.fireChannelRead(new ServerboundSetCreativeModeSlotPacket(2, proxy));
			Int2ObjectOpenHashMap<ItemStack> changed = new Int2ObjectOpenHashMap<>();
			changed.put(4, proxy);
			// The click packet carries the proxy in its changed-slot map at slot 4, and the
			// creative packet carries it at slot 2.
			pipeline.fireChannelRead(new ServerboundContainerClickPacket(0, 1, 4, 0, ClickType.PICKUP, ItemStack.f_41583_, changed));
			// The packets are applied later on the server side, so this polls for up to 2000 ms
			// until both slots hold the host's original sword.
			assertTrue(TestGame.waitFor(2000, () -> player.m_150109_().m_8020_(2).m_41720_() == TestGame.otherSword
				&& player.m_150109_().m_8020_(4).m_41720_() == TestGame.otherSword));
		}
	}

	@Test
	void unmoddedLoginIsApprovedAndABypassedDisconnectDoesNotHappen() throws Exception {
		// Opens a raw socket to the published port and sends a name line, then waits for a
		// connection whose listener is at the login stage.
		try (java.net.Socket socket = new java.net.Socket("127.0.0.1", ensurePublished())) {
			socket.getOutputStream().write("Newcomer\n".getBytes());
			assertTrue(TestGame.waitFor(2000, () -> server.m_129919_().m_184193_().stream().anyMatch(c -> c.m_129538_() instanceof ServerLoginPacketListenerImpl)));
			ServerLoginPacketListenerImpl login = (ServerLoginPacketListenerImpl) server.m_129919_().m_184193_().stream()
				.map(Connection::m_129538_).filter(ServerLoginPacketListenerImpl.class::isInstance).findFirst().orElseThrow();
			// Bans, white-list refusals and failed name checks must still disconnect; only the mod
			// rejection below is bypassed.
			assertFalse(ENGINE.shouldBypassLoginDisconnect(login, Component.m_237113_("You are banned")));
			assertFalse(ENGINE.shouldBypassLoginDisconnect(login, Component.m_237113_("You are not white-listed on this server!")));
			assertFalse(ENGINE.shouldBypassLoginDisconnect(login, Component.m_237113_("Failed to verify username!")));
			// The bypass answer and the placing of the player may come later, so both are polled
			// together for up to 2000 ms.
			assertTrue(TestGame.waitFor(2000, () -> ENGINE.shouldBypassLoginDisconnect(login, Component.m_237113_("Mod rejections: missing othermod"))
				&& TestGame.player(server, "Newcomer") != null), "approved login placed");
		}
	}

	/**
	 * Publishes the server on a free port when m_6992_ reports that it is not yet published, then
	 * returns the port from m_7010_. Later calls therefore reuse the same port.
	 */
	private static int ensurePublished() throws Exception {
		if (!server.m_6992_()) server.m_7386_(net.minecraft.world.level.GameType.SURVIVAL, false, TestGame.freePort());
		return server.m_7010_();
	}

	@Test
	void joinOffersTheStreamedPackWhoseBytesMatchTheOfferedHash() throws Exception {
		ENGINE.registerGuestModManifest("Vanilla4", Set.of());
		try (TestGame.Guest guest = TestGame.join(server, "Vanilla4")) {
			String offer = guest.line("ClientboundResourcePackPacket");
			// Cuts the url and hash out of the packet's text form, which lists url=, hash= and
			// required= in that order.
			String url = offer.substring(offer.indexOf("url=") + 4, offer.indexOf(", hash="));
			String hash = offer.substring(offer.indexOf("hash=") + 5, offer.indexOf(", required="));
			byte[] pack;
			try (InputStream in = new URL(url).openStream()) {
				pack = in.readAllBytes();
			}
			// The bytes served at that url must give exactly the offered hash, as lower-case hex
			// SHA-1.
			assertEquals(hash, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(pack)));
		}
	}

	@Test
	void chunksAreDisguisedAndAWeakGuestsFarChunksCulled() throws Exception {
		NexusProfileManager profile = NexusProfileManager.getInstance();
		while (profile.getGuestViewDistanceChunks() != 8) profile.cycleGuestViewDistanceChunks();
		ENGINE.registerGuestModManifest("Vanilla5", Set.of());
		try (TestGame.Guest guest = TestGame.join(server, "Vanilla5")) {
			// Places the mod's ore in the chunk's first section and loads the chunk, so that the
			// chunk data holds the ore's state id.
			LevelChunk chunk = new LevelChunk(server.m_129783_(), 3, 0, 1);
			chunk.m_7103_()[0].m_62986_(1, 1, 1, TestGame.otherOre.m_49966_());
			server.m_129783_().m_7726_().load(chunk);
			ClientboundLevelChunkPacketData data = new ClientboundLevelChunkPacketData(chunk);
			int oreId = Block.m_49956_(TestGame.otherOre.m_49966_());
			// The int at byte 8 of the buffer is the ore's state id. Checking it before sending
			// proves the packet really carried modded data.
			assertEquals(oreId, java.nio.ByteBuffer.wrap(data.buffer()).getInt(8));

			Connection conn = connection("Vanilla5");
			conn.m_129512_(new ClientboundLevelChunkWithLightPacket(3, 0, data));
			// A chunk at x 10 is also sent, but only one chunk packet, the one at x 3, may arrive;
			// the far chunk is culled at view distance 8.
			conn.m_129512_(new ClientboundLevelChunkWithLightPacket(10, 0, new ClientboundLevelChunkPacketData(chunk)));
			conn.m_129512_(new ClientboundSetSimulationDistancePacket(6));
			assertTrue(guest.receivedLine("ClientboundSetSimulationDistancePacket[simulationDistance=6]"));
			// The guest gets a disguised copy, while the data object shared with other players
			// must still hold the ore.
			assertEquals(oreId, java.nio.ByteBuffer.wrap(data.buffer()).getInt(8), "the packet other players share keeps the ore");
			assertEquals(1, guest.received().stream().filter(line -> line.startsWith("ClientboundLevelChunkWithLightPacket")).count());
			String sent = guest.line("ClientboundLevelChunkWithLightPacket");
			assertTrue(sent.startsWith("ClientboundLevelChunkWithLightPacket[m_195717_=3"));
			assertFalse(sent.contains(data.toString()), "the guest's copy is disguised");
		}
	}

	@Test
	void intrusiveHoldersAreClearedBeforeARegistryFreezes() throws Exception {
		MappedRegistry<Object> registry = new MappedRegistry<>("test_things");
		registry.m_203693_(new Object());
		// An anonymous subclass calls m_203693_ in its initializer. Calling m_203521_ on it
		// without the engine's hook must throw IllegalStateException.
		assertThrows(IllegalStateException.class, new MappedRegistry<>("other") {{ m_203693_(new Object()); }}::m_203521_);
		// The hook must clear what m_203693_ left behind, so that the following m_203521_ succeeds
		// and the platform reports registries frozen.
		NexusHotfixEngine.getInstance().onBeforeRegistryFreeze(registry);
		registry.m_203521_();
		assertTrue(com.zalbebex.platform.NexusPlatform.areRegistriesFrozen());
	}
}
