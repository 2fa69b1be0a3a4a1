/*
 * Supplies a shared INSTANCE whose a method takes Message7 objects; loading the class passes
 * Strings.register ProtobufConfig(1) wrapped by Strings.singletonMap under Protobuf.class and
 * Strings.attach with 2.
 */
package app.codec;

import common.Strings;

public final class StaticEncoder4 implements T2.d_2 {

    public static final StaticEncoder4 INSTANCE = new StaticEncoder4();

    static {
        Strings.register(
                Strings.singletonMap(Protobuf.class,
                Strings.attach(Strings.singletonMap(Protobuf.class,
                new ProtobufConfig(1)), 2)));
    }

    @Override
    public final void a(Object obj, Object ctx) {
        Message7 message = (Message7) obj;
        throw null;
    }
}
