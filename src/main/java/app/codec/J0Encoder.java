/*
 * Encoder singleton paired with J0_2 in CodecUtil.configure; its initializer wraps a Y_2 built
 * with 1 under two tags, numbered 2 and 3, then calls D.b_2.w.
 */
package app.codec;

public final class J0Encoder implements T2.d_2 {
    public static final J0Encoder INSTANCE = new J0Encoder();

    static {
        Class<b0_2> tag1Type = b0_2.class;
        Class<b0_2> tag2Type = b0_2.class;
        D.b_2.w(D.b_2.p(b0_2.class, D.b_2.g(D.b_2.p(tag2Type, D.b_2.g(D.b_2.p(tag1Type, new Y_2(1)), 2)), 3)));
    }

    @Override
    public final void a(Object obj, Object obj2) {
        J0_2 message = (J0_2) obj;
        throw null;
    }
}
