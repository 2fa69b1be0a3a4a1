/*
 * Encoder singleton paired with G6 in CodecUtil.configure; loading the class runs D.b_2.w over a
 * Y_2 built with 1.
 */
package app.codec;

public final class G6Encoder implements T2.d_2 {
    public static final G6Encoder INSTANCE = new G6Encoder();

    static {
        D.b_2.w(D.b_2.p(b0_2.class, new Y_2(1)));
    }

    @Override
    public final void a(Object obj, Object obj2) {
        G6 message = (G6) obj;
        throw null;
    }
}
