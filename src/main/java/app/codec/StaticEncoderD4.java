/*
 * Supplies a shared INSTANCE whose a method takes Message7d objects. Loading the class passes
 * Strings.register a value built from ProtobufConfig(1) by wrapping it with Strings.singletonMap
 * under Protobuf.class and Strings.attach with each number from 2 up to 5 in turn.
 */
package app.codec;

import common.Strings;

public final class StaticEncoderD4 implements T2.d_2 {

    public static final StaticEncoderD4 INSTANCE = new StaticEncoderD4();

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
        Message7d message = (Message7d) obj;
        throw null;
    }
}
