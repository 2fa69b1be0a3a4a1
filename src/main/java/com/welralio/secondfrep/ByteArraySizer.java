/*
 * Sizes an entry keyed by a Long as the total length of its IdRange's buf and abuf arrays,
 * counting a null array as 0; for example, lengths 10 and 6 give 16.
 */
package com.welralio.secondfrep;

public final class ByteArraySizer extends SizedCache {

    public ByteArraySizer(int initialCapacity) {
        super(initialCapacity);
    }

    @Override
    public final int sizeOf(Object obj, Object obj2) {
        Long l = (Long) obj;
        RecordTable.IdRange info = (RecordTable.IdRange) obj2;
        int i = 0;
        int length = info.buf != null ? info.buf.length : 0;
        if (info.abuf != null) {
            i = info.abuf.length;
        }
        return i + length;
    }
}
