/*
 * Supplies a shared INSTANCE whose a method takes Message7b objects. Loading the class passes
 * Strings.register a value built from ProtobufConfig(1) by wrapping it repeatedly with
 * Strings.singletonMap under Protobuf.class and Strings.attach with each number from 2 up to 6 in
 * turn, innermost first.
 */
package app.codec;

import common.Strings;

public final class StaticEncoderB4 implements T2.d_2 {

    public static final StaticEncoderB4 INSTANCE = new StaticEncoderB4();

    static {
        Strings.register(
                Strings.singletonMap(Protobuf.class,
                Strings.attach(Strings.singletonMap(Protobuf.class,
                Strings.attach(Strings.singletonMap(Protobuf.class,
                Strings.attach(Strings.singletonMap(Protobuf.class,
                Strings.attach(Strings.singletonMap(Protobuf.class,
                Strings.attach(Strings.singletonMap(Protobuf.class,
                new ProtobufConfig(1)), 2)), 3)), 4)), 5)), 6)));
    }

    @Override
    public final void a(Object obj, Object ctx) {
        Message7b message = (Message7b) obj;
        throw null;
    }
}
