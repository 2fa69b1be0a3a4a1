/*
 * Presents a ContainerMultimap's key-to-collection map as a Map whose values are list wrappers.
 * get builds a ValueList or RandomAccessValueList around the stored list, remove hands back a copy
 * and empties the stored collection, and clear either wipes everything directly or removes entry
 * by entry through EntryIterator. Size, equality, hashing and text come straight from the
 * underlying map, and keySet comes from the owner's keyView.
 */
package app.codec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.Set;

public final class MapValuesView extends AbstractMapView {

    /**
     * May be the owner's own backing map or a different one; clear compares the two by identity to
     * choose its path.
     */
    public final transient BackingMap map;
    public final ContainerMultimap owner;

    public MapValuesView(ContainerMultimap descriptorSet, BackingMap map) {
        owner = descriptorSet;
        this.map = map;
    }

    @Override
    public final void clear() {
        BackingMap map = owner.backing;
        // For the same object, each collection is emptied and then the map cleared at once;
        // otherwise each entry goes through EntryIterator.remove, which deletes and empties it one
        // at a time.
        if (this.map == map) {
            for (Object values : map.values()) {
                ((Collection) values).clear();
            }
            map.clear();
            return;
        }
        EntryIterator it = new EntryIterator(this);
        while (it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    @Override
    public final boolean containsKey(Object key) {
        BackingMap map2 = map;
        Objects.requireNonNull(map2);
        // A map rejecting the key's type or a null counts as the key being absent.
        try {
            return map2.containsKey(key);
        } catch (ClassCastException e) {
            return false;
        } catch (NullPointerException e2) {
            return false;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        // Comparison is delegated to the underlying map's equals, so this view equals a map
        // holding the same key-to-collection pairs.
        return this == obj || map.equals(obj);
    }

    @Override
    public final Object get(Object key) {
        BackingMap map2 = map;
        Objects.requireNonNull(map2);
        Collection values;
        try {
            values = (Collection) map2.get(key);
        } catch (ClassCastException e) {
            values = null;
        } catch (NullPointerException e2) {
            values = null;
        }
        // An absent key gives null rather than an empty wrapper.
        if (values == null) {
            return null;
        }
        // Like EntryIterator.next, this assumes the owner is a ListContainerMultimap storing
        // Lists.
        ListContainerMultimap multimap = (ListContainerMultimap) owner;
        List list = (List) values;
        return list instanceof RandomAccess
                ? new RandomAccessValueList(multimap, key, list, null)
                : new ValueList(multimap, key, list, null);
    }

    @Override
    public final int hashCode() {
        return map.hashCode();
    }

    @Override
    public final Set keySet() {
        return owner.keyView();
    }

    @Override
    public final Object remove(Object key) {
        // Unlike get, this call is not guarded, so a ClassCastException or NullPointerException
        // from the map reaches the caller.
        Collection values = (Collection) map.remove(key);
        if (values == null) {
            return null;
        }
        // The values are copied before the stored collection is emptied; for a key holding [a, b]
        // the caller gets a new list [a, b] while the stored list ends up empty.
        ArrayList arrayList = new ArrayList(3);
        arrayList.addAll(values);
        values.size();
        values.clear();
        return arrayList;
    }

    @Override
    public final int size() {
        // Counts keys, not the values across all collections.
        return map.size();
    }

    @Override
    public final String toString() {
        return map.toString();
    }
}
