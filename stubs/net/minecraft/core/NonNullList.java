// Stand-in for Minecraft's NonNullList (not its code): only the members this mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;

public class NonNullList<E> extends ArrayList<E> {
    private NonNullList(int size, E fill) {
        super(Collections.nCopies(size, fill));
    }

    public static <E> NonNullList<E> m_122780_(int size, E fill) {
        return new NonNullList<>(size, fill);
    }

    /**
     * Only set rejects null here; Minecraft's add and fill also reject it.
     */
    @Override
    public E set(int index, E element) {
        if (element == null) throw new NullPointerException();
        return super.set(index, element);
    }
}
