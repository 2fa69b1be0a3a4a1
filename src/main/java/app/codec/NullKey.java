/*
 * Class paired with s1_2.a in CodecUtil.configure; it overrides equals and hashCode.
 */
package app.codec;

public final class NullKey {
    @Override
    public final boolean equals(Object obj) {
        throw null;
    }

    @Override
    public final int hashCode() {
        throw null;
    }
}
