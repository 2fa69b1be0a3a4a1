/*
 * Supplies a shared INSTANCE whose a method takes Message5 objects. Loading the class passes
 * Strings.register a value built from ProtobufConfig(1) by wrapping it with Strings.singletonMap
 * under Protobuf.class and Strings.attach with 2, then 3.
 */
package app.codec;

import common.Strings;

public final class StaticEncoder2 implements T2.d_2 {

    public static final StaticEncoder2 INSTANCE = new StaticEncoder2();

    static {
        Strings.register(
                Strings.singletonMap(Protobuf.class,
                Strings.attach(Strings.singletonMap(Protobuf.class,
                Strings.attach(Strings.singletonMap(Protobuf.class,
                new ProtobufConfig(1)), 2)), 3)));
    }

    @Override
    public final void a(Object obj, Object ctx) {
        Message5 message = (Message5) obj;
        throw null;
    }
}
