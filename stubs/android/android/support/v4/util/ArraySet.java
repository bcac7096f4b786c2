/*
 * Small stand-in for the Android support library class android.support.v4.util.ArraySet.
 * The support library ships no usable jar here, so this set keeps its elements in the platform's
 * android.util.ArraySet (the same array-backed structure) behind the java.util.Set interface.
 */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

public final class ArraySet<E> extends AbstractSet<E> {

    private final android.util.ArraySet<E> elements = new android.util.ArraySet<>();

    @Override
    public boolean add(E e) {
        return elements.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return elements.remove(o);
    }

    @Override
    public boolean contains(Object o) {
        return elements.contains(o);
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }
}
