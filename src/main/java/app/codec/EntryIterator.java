/*
 * Walks the entries of a MapValuesView's map and returns each key paired with its value list,
 * wrapped as a ValueList or, when the stored list supports RandomAccess, a RandomAccessValueList.
 * next records the raw collection in currentValues, and remove depends on that record: it drops
 * the entry through the underlying iterator and empties the collection, so only one remove is
 * allowed per next.
 */
package app.codec;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;

public final class EntryIterator implements Iterator {

    /**
     * Null until next runs and again after each remove; remove checks it to reject a call with no
     * preceding next.
     */
    public Collection currentValues;
    public final MapValuesView owner;
    public final Iterator delegate;

    public EntryIterator(MapValuesView msg) {
        owner = msg;
        delegate = msg.map.entrySet().iterator();
    }

    @Override
    public final boolean hasNext() {
        return delegate.hasNext();
    }

    @Override
    public final Object next() {
        Map.Entry entry = (Map.Entry) delegate.next();
        currentValues = (Collection) entry.getValue();
        Object key = entry.getKey();
        Collection value = (Collection) entry.getValue();
        // Both casts assume the owning multimap is a ListContainerMultimap that stores Lists;
        // anything else fails here with ClassCastException.
        ListContainerMultimap multimap = (ListContainerMultimap) owner.owner;
        List list = (List) value;
        ValueList values = list instanceof RandomAccess
                ? new RandomAccessValueList(multimap, key, list, null)
                : new ValueList(multimap, key, list, null);
        return new ItemAdapterEntry(key, values);
    }

    @Override
    public final void remove() {
        Collection collection = currentValues;
        boolean z = collection != null;
        if (!z) {
            throw new IllegalStateException("no calls to next() since the last call to remove()");
        }
        // The collection object itself is also emptied, not only unlinked from the map.
        delegate.remove();
        collection.size();
        collection.clear();
        currentValues = null;
    }
}
