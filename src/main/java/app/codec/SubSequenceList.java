/*
 * Fixed-length window onto a backing A_2 that starts offset elements in; reads are shifted by
 * offset, and internalArray hands back the backing's array.
 */
package app.codec;

public final class SubSequenceList extends A_2 {
    public final A_2 backing;
    public final transient int offset;
    public final transient int length;

    public SubSequenceList(A_2 backing, int offset, int length) {
        super();
        this.backing = backing;
        this.offset = offset;
        this.length = length;
    }

    /**
     * prefixLength is where the window starts in the backing storage and backingSize is where it
     * ends: a backing prefix of 2, offset 3 and length 4 give 5 and 9.
     */
    @Override
    public final int backingSize() {
        return this.backing.prefixLength() + this.offset + this.length;
    }

    @Override
    public final int prefixLength() {
        return this.backing.prefixLength() + this.offset;
    }

    @Override
    public final Object get(int i) {
        V8.a(i, this.length);
        int backingIndex = i + this.offset;
        return this.backing.get(backingIndex);
    }

    @Override
    public final int size() {
        return this.length;
    }

    @Override
    public final Object[] internalArray() {
        return this.backing.internalArray();
    }

    /**
     * Builds the new window on the backing list instead of on this view, so views never stack:
     * fromIndex 1 and toIndex 3 with offset 3 become backing.subList(4, 6).
     */
    @Override
    public final A_2 subList(int fromIndex, int toIndex) {
        V8.b(fromIndex, toIndex, this.length);
        int start = this.offset;
        return this.backing.subList(fromIndex + start, toIndex + start);
    }
}
