/*
 * Supplies a shared INSTANCE whose a method takes Message6c objects; loading the class passes
 * Strings.register a single Strings.singletonMap of Protobuf.class to ProtobufConfig(1).
 */
package app.codec;

import common.Strings;

public final class StaticEncoderC3 implements T2.d_2 {

    public static final StaticEncoderC3 INSTANCE = new StaticEncoderC3();

    static {
        Strings.register(Strings.singletonMap(Protobuf.class, new ProtobufConfig(1)));
    }

    @Override
    public final void a(Object obj, Object ctx) {
        Message6c message = (Message6c) obj;
        throw null;
    }
}
