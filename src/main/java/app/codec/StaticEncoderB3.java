/*
 * Supplies a shared INSTANCE whose a method takes Message6b objects. Loading the class passes
 * Strings.register a value built from ProtobufConfig(1) by wrapping it with Strings.singletonMap
 * under Protobuf.class and Strings.attach with each number from 2 up to 5 in turn.
 */
package app.codec;

import common.Strings;

public final class StaticEncoderB3 implements T2.d_2 {

    public static final StaticEncoderB3 INSTANCE = new StaticEncoderB3();

    static {
        Strings.register(
                Strings.singletonMap(Protobuf.class,
                Strings.attach(Strings.singletonMap(Protobuf.class,
                Strings.attach(Strings.singletonMap(Protobuf.class,
                Strings.attach(Strings.singletonMap(Protobuf.class,
                Strings.attach(Strings.singletonMap(Protobuf.class,
                new ProtobufConfig(1)), 2)), 3)), 4)), 5)));
    }

    @Override
    public final void a(Object obj, Object ctx) {
        Message6b message = (Message6b) obj;
        throw null;
    }
}
