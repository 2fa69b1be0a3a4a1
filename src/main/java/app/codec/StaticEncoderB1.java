/*
 * Supplies a shared INSTANCE whose a method takes Message0b objects. Loading the class passes
 * Strings.register a value built from ProtobufConfig(1) by wrapping it with Strings.singletonMap
 * under Protobuf.class and Strings.attach with 2, then 3.
 */
package app.codec;

import common.Strings;

public final class StaticEncoderB1 implements T2.d_2 {

    public static final StaticEncoderB1 INSTANCE = new StaticEncoderB1();

    static {
        Strings.register(
                Strings.singletonMap(Protobuf.class,
                Strings.attach(Strings.singletonMap(Protobuf.class,
                Strings.attach(Strings.singletonMap(Protobuf.class,
                new ProtobufConfig(1)), 2)), 3)));
    }

    @Override
    public final void a(Object obj, Object ctx) {
        Message0b message = (Message0b) obj;
        throw null;
    }
}
