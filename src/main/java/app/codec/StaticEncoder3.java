/*
 * Supplies a shared INSTANCE whose a method takes Message6 objects. Loading the class passes
 * Strings.register a value built from ProtobufConfig(1) by wrapping it with Strings.singletonMap
 * under Protobuf.class and Strings.attach with 2, 3 and then 4.
 */
package app.codec;

import common.Strings;

public final class StaticEncoder3 implements T2.d_2 {

    public static final StaticEncoder3 INSTANCE = new StaticEncoder3();

    static {
        Strings.register(
                Strings.singletonMap(Protobuf.class,
                Strings.attach(Strings.singletonMap(Protobuf.class,
                Strings.attach(Strings.singletonMap(Protobuf.class,
                Strings.attach(Strings.singletonMap(Protobuf.class,
                new ProtobufConfig(1)), 2)), 3)), 4)));
    }

    @Override
    public final void a(Object obj, Object ctx) {
        Message6 message = (Message6) obj;
        throw null;
    }
}
