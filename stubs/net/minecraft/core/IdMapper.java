// Stand-in for Minecraft's IdMapper (not its code): only the members this mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Numbers values in the order they are added. */
public class IdMapper<T> implements Iterable<T> {
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();

    public synchronized void m_122667_(T value) {
        // A value already present keeps its id; Minecraft's add gives it the next id again.
        if (!ids.containsKey(value)) {
            ids.put(value, byId.size());
            byId.add(value);
        }
    }

    public synchronized int m_7447_(T value) {
        Integer id = ids.get(value);
        return id != null ? id : -1;
    }

    public synchronized T m_7942_(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    public synchronized int m_13562_() {
        return byId.size();
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return new ArrayList<>(byId).iterator();
    }
}
