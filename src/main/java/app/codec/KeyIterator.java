/*
 * Turns an iterator over map entries into an iterator over their keys, remembering the last entry
 * so remove can delete it through the delegate and empty the value collection it held.
 */
package app.codec;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class KeyIterator implements Iterator {

    public final Iterator delegate;
    /**
     * Last entry from next; null before the first next and after each remove, which is the state
     * remove rejects.
     */
    public Map.Entry current;
    public final KeySetView owner;

    /**
     * The given iterator must yield Map.Entry objects with Collection values, since next and
     * remove cast to those types.
     */
    public KeyIterator(KeySetView view, Iterator it) {
        delegate = it;
        owner = view;
    }

    @Override
    public final boolean hasNext() {
        return delegate.hasNext();
    }

    @Override
    public final Object next() {
        Map.Entry next = (Map.Entry) delegate.next();
        current = next;
        return next.getKey();
    }

    @Override
    public final void remove() {
        boolean z;
        Map.Entry entry = current;
        if (entry != null) {
            z = true;
        } else {
            z = false;
        }
        if (z) {
            // The value is read before delegate.remove because a Map.Entry is not defined to stay
            // valid once its map has been changed.
            Collection collection = (Collection) entry.getValue();
            delegate.remove();
            ContainerMultimap multimap = owner.multimap;
            collection.size();
            collection.clear();
            current = null;
            return;
        }
        throw new IllegalStateException("no calls to next() since the last call to remove()");
    }
}
