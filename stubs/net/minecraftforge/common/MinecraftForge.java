// Stand-in for Forge's MinecraftForge (not its code): only the members this mod calls.
package net.minecraftforge.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    public static final IEventBus EVENT_BUS = newBus();

    /** A bus that hands each posted event to the listeners of its type, highest priority first. */
    public static IEventBus newBus() {
        return new IEventBus() {
            private record Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> consumer) {}

            private final List<Listener> listeners = new CopyOnWriteArrayList<>();

            @Override
            public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> listener) {
                listeners.add(new Listener(priority, receiveCanceled, eventType, (Consumer<Event>) listener));
            }

            @Override
            public boolean post(Event event) {
                for (EventPriority priority : EventPriority.values()) {
                    for (Listener listener : listeners) {
                        if (listener.priority() == priority && listener.type().isInstance(event) && (!event.isCanceled() || listener.receiveCanceled())) {
                            listener.consumer().accept(event);
                        }
                    }
                }
                return event.isCanceled();
            }
        };
    }
}
