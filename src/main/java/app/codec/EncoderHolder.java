/*
 * Unpacks the e, f and g fields of an N0.f_2 entry into typed final fields; a value of the wrong
 * type throws ClassCastException.
 */
package app.codec;

public final class EncoderHolder {
    public final M5 first;
    public final I5 second;
    public final C7 third;

    public EncoderHolder(N0.f_2 entry) {
        this.first = (M5) entry.e;
        this.second = (app.codec.I5) entry.f;
        this.third = (app.codec.C7) entry.g;
    }
}
