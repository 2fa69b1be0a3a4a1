/*
 * Exposes a MapValuesView's entries as a set: membership is answered by the view's map, iteration
 * goes through EntryIterator, and removal deletes the key from the owning multimap's backing map
 * and empties the collection that was stored under it.
 */
package app.codec;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public final class EntrySetView extends AbstractSetView {

    public final MapValuesView owner;

    public EntrySetView(MapValuesView msg) {
        owner = msg;
    }

    @Override
    public final boolean contains(Object obj) {
        // A map that rejects the argument's type or a null throws here; both cases are reported as
        // not contained.
        try {
            return owner.map.entrySet().contains(obj);
        } catch (ClassCastException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        }
    }

    @Override
    public final Iterator iterator() {
        return new EntryIterator(owner);
    }

    @Override
    public final boolean remove(Object obj) {
        if (!contains(obj)) {
            return false;
        }
        Map.Entry entry = (Map.Entry) obj;
        Objects.requireNonNull(entry);
        Object key = entry.getKey();
        // Removal targets owner.owner.backing, while contains read owner.map; a ClassCastException
        // or NullPointerException from this map just leaves nothing to clear.
        BackingMap map = owner.owner.backing;
        Objects.requireNonNull(map);
        Collection remove;
        try {
            remove = (Collection) map.remove(key);
        } catch (ClassCastException e) {
            remove = null;
        } catch (NullPointerException e) {
            remove = null;
        }
        if (remove != null) {
            remove.size();
            remove.clear();
        }
        // True follows from the earlier contains check, even when the backing map returned null
        // for the key.
        return true;
    }
}
