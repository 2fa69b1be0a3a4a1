/*
 * Encoder singleton paired with Y7 in CodecUtil.configure. Its class initializer wraps a Y_2 built
 * with 1 under six b0_2 tags in turn, passing the numbers 2 through 7 to D.b_2.g, and hands the
 * outermost result to D.b_2.w.
 */
package app.codec;

public final class Y7Encoder implements T2.d_2 {
    public static final Y7Encoder INSTANCE = new Y7Encoder();

    static {
        Class<b0_2> tag1Type = b0_2.class;
        Class<b0_2> tag2Type = b0_2.class;
        Class<b0_2> tag3Type = b0_2.class;
        Class<b0_2> tag4Type = b0_2.class;
        Class<b0_2> tag5Type = b0_2.class;
        Class<b0_2> tag6Type = b0_2.class;
        D.b_2.w(D.b_2.p(b0_2.class,
                D.b_2.g(D.b_2.p(tag6Type,
                D.b_2.g(D.b_2.p(tag5Type,
                D.b_2.g(D.b_2.p(tag4Type,
                D.b_2.g(D.b_2.p(tag3Type, D.b_2.g(D.b_2.p(tag2Type, D.b_2.g(D.b_2.p(tag1Type, new Y_2(1)), 2)), 3)), 4)), 5)), 6)), 7)));
    }

    @Override
    public final void a(Object obj, Object obj2) {
        Y7 message = (Y7) obj;
        throw null;
    }
}
