/*
 * Encoder singleton paired with e8 in CodecUtil.configure. Its class initializer nests D.b_2.p and
 * D.b_2.g calls: a Y_2 built with 1 sits innermost, and ten b0_2 tags wrap it in turn, passing the
 * numbers 2 up to 11 to D.b_2.g. A separate Y_2 built with 12 goes through D.b_2.p and D.b_2.w.
 */
package app.codec;

import java.util.Collections;
import java.util.HashMap;

public final class E8Encoder implements T2.d_2 {
    public static final E8Encoder INSTANCE = new E8Encoder();

    static {
        Class<b0_2> tag1Type = b0_2.class;
        Class<b0_2> tag2Type = b0_2.class;
        Class<b0_2> tag3Type = b0_2.class;
        Class<b0_2> tag4Type = b0_2.class;
        Class<b0_2> tag5Type = b0_2.class;
        Class<b0_2> tag6Type = b0_2.class;
        Class<b0_2> tag7Type = b0_2.class;
        Class<b0_2> tag8Type = b0_2.class;
        Class<b0_2> tag9Type = b0_2.class;
        Class<b0_2> tag10Type = b0_2.class;
        HashMap hashMap = D.b_2.p(b0_2.class,
                D.b_2.g(D.b_2.p(tag10Type,
                D.b_2.g(D.b_2.p(tag9Type,
                D.b_2.g(D.b_2.p(tag8Type,
                D.b_2.g(D.b_2.p(tag7Type,
                D.b_2.g(D.b_2.p(tag6Type,
                D.b_2.g(D.b_2.p(tag5Type,
                D.b_2.g(D.b_2.p(tag4Type,
                D.b_2.g(D.b_2.p(tag3Type, D.b_2.g(D.b_2.p(tag2Type, D.b_2.g(D.b_2.p(tag1Type, new Y_2(1)), 2)), 3)), 4)), 5)), 6)), 7)), 8)),
                9)), 10)), 11));
        Collections.unmodifiableMap(new HashMap(hashMap));
        D.b_2.w(D.b_2.p(b0_2.class, new Y_2(12)));
    }

    @Override
    public final void a(Object obj, Object obj2) {
        e8 message = (e8) obj;
        throw null;
    }
}
