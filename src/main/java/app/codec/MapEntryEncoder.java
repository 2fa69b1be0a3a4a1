/*
 * Encodes a Map.Entry as a two-field message, writing the key under KEY_FIELD and then the value
 * under VALUE_FIELD through the supplied context.
 */
package app.codec;

import java.io.IOException;
import java.util.Map;

public final class MapEntryEncoder implements T2.d_2 {

    public final int type;

    public MapEntryEncoder(int i) {
        type = i;
    }

    @Override
    public final void a(Object obj, Object ctx) throws IOException {
        // Type 0 is the only case handled, and ProtobufDataEncoder.MAP_ENCODER is built with 0;
        // any other type throws T2.b_2 naming the object's class.
        switch (type) {
            case 0:
                Map.Entry entry = (Map.Entry) obj;
                T2.e_2 context = (T2.e_2) ctx;
                context.a(ProtobufDataEncoder.KEY_FIELD, entry.getKey());
                context.a(ProtobufDataEncoder.VALUE_FIELD, entry.getValue());
                return;
            default:
                throw new T2.b_2(
                        "Couldn't find encoder for type ".concat(String.valueOf(obj.getClass().getCanonicalName())));
        }
    }
}
