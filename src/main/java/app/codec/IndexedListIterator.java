/*
 * Read-only ListIterator over an A_2 that walks it by index from a starting cursor. The size is
 * read once at construction, so hasNext compares against that count and not against the list's
 * current size. The cursor sits between elements: next reads at the cursor and then advances,
 * while previous steps back first and then reads. Every mutating method throws
 * UnsupportedOperationException.
 */
package app.codec;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public final class IndexedListIterator implements ListIterator, Iterator {
    public final int size;
    public int position;
    public final A_2 list;

    /**
     * index may equal size, which puts the cursor after the last element; any index below 0 or
     * above size throws before a field is set.
     */
    public IndexedListIterator(A_2 list, int index) {
        int size = list.size();
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException(V8.c(index, size, "index"));
        }
        this.size = size;
        this.position = index;
        this.list = list;
    }

    public final Object elementAt(int i) {
        return this.list.get(i);
    }

    @Deprecated
    @Override
    public final void add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean hasNext() {
        return this.position < this.size;
    }

    @Override
    public final boolean hasPrevious() {
        return this.position > 0;
    }

    @Override
    public final Object next() {
        if (hasNext()) {
            int i = this.position;
            this.position = i + 1;
            return elementAt(i);
        }
        throw new NoSuchElementException();
    }

    @Override
    public final int nextIndex() {
        return this.position;
    }

    @Override
    public final Object previous() {
        if (hasPrevious()) {
            int i = this.position - 1;
            this.position = i;
            return elementAt(i);
        }
        throw new NoSuchElementException();
    }

    @Override
    public final int previousIndex() {
        // Returns -1 when the cursor is at the start, as the ListIterator convention requires.
        return this.position - 1;
    }

    @Deprecated
    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    @Override
    public final void set(Object obj) {
        throw new UnsupportedOperationException();
    }
}
