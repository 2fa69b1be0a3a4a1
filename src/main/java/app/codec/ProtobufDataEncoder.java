/*
 * Writes objects to out in protobuf wire format, taking field numbers from the ProtobufConfig each
 * field descriptor stores under Protobuf.class. encodeValue picks the encoding from the runtime
 * type: strings and byte arrays as length-delimited data, Double and Float as little-endian fixed
 * width, other numbers, booleans, enums and ValueProvider values as varints, collections as
 * repeated fields and maps as repeated entry messages. Other classes go to an encoder from
 * valueEncoders or contextEncoders, or else to fallbackEncoder. Nested messages go through
 * encodeNested, which runs the encoder once to measure and once to write while swapping out, so
 * one instance must not serve overlapping calls.
 */
package app.codec;

import common.Strings;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ProtobufDataEncoder implements T2.e_2 {
    /**
     * Keyed by exact class; these encoders receive the shared valueWriter rather than this
     * encoder.
     */
    public final HashMap contextEncoders;
    /**
     * Keyed by exact class; each match is written as a length-prefixed nested message through
     * encodeNested.
     */
    public final HashMap valueEncoders;
    public final MapEntryEncoder fallbackEncoder;

    /**
     * One object reused for every contextEncoders call; encodeValue reassigns its b, d and c
     * fields before each use.
     */
    public final Y1.i_2 valueWriter = new Y1.i_2(this, 1);
    public OutputStream out;
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Map entries use field 1 for the key and field 2 for the value, the layout protobuf uses for
     * map fields.
     */
    public static final T2.c_2 KEY_FIELD = new T2.c_2("key", Strings.unmodifiable(Strings.singletonMap(Protobuf.class, new ProtobufConfig(1))));
    public static final T2.c_2 VALUE_FIELD = new T2.c_2("value", Strings.unmodifiable(Strings.singletonMap(Protobuf.class, new ProtobufConfig(2))));
    public static final MapEntryEncoder MAP_ENCODER = new MapEntryEncoder(0);

    /**
     * The first map becomes valueEncoders and the second contextEncoders.
     */
    public ProtobufDataEncoder(ByteArrayOutputStream byteArrayOutputStream, HashMap hashMap, HashMap hashMap2, MapEntryEncoder collectionEncoder) {
        out = byteArrayOutputStream;
        valueEncoders = hashMap;
        contextEncoders = hashMap2;
        fallbackEncoder = collectionEncoder;
    }

    /**
     * Writes one field with defaults skipped: zero, false, an empty string or byte array and a
     * nested message of zero length produce no bytes.
     */
    @Override
    public final T2.e_2 a(T2.c_2 fieldDescriptor, Object obj) throws IOException {
        encodeValue(fieldDescriptor, obj, true);
        return this;
    }

    public final void encodeValue(T2.c_2 fieldDescriptor, Object obj, boolean z) throws IOException {
        if (obj == null) {
            return;
        }
        if (obj instanceof CharSequence) {
            CharSequence charSequence = (CharSequence) obj;
            // With z set an empty string is dropped; otherwise "hi" in field 3 becomes tag (3 <<
            // 3) | 2 = 26, length 2, then its two UTF-8 bytes.
            if (!z || charSequence.length() != 0) {
                writeVarint32((getFieldNumber(fieldDescriptor) << 3) | 2);
                byte[] bytes = charSequence.toString().getBytes(UTF_8);
                writeVarint32(bytes.length);
                out.write(bytes);
                return;
            }
            return;
        }
        if (obj instanceof Collection) {
            // Elements are encoded with z false, so zeros and empty strings inside a repeated
            // field still appear, each with its own tag.
            for (Object item : (Collection) obj) {
                encodeValue(fieldDescriptor, item, false);
            }
            return;
        }
        if (obj instanceof Map) {
            for (Map.Entry entry : (Set<Map.Entry>) ((Map) obj).entrySet()) {
                // Each entry becomes a nested message under the same field; z is false, so an
                // entry whose key and value are both defaults is still written with length 0.
                encodeNested(MAP_ENCODER, fieldDescriptor, entry, false);
            }
            return;
        }
        // Double and Float must be tested before Number, which they also match and which would
        // truncate them to a long varint.
        if (obj instanceof Double) {
            double doubleValue = ((Double) obj).doubleValue();
            if (!z || doubleValue != 0.0d) {
                // Wire type 1 takes eight little-endian bytes; for field 1 the tag byte is 9.
                writeVarint32((getFieldNumber(fieldDescriptor) << 3) | 1);
                out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(doubleValue).array());
            }
            return;
        }
        if (obj instanceof Float) {
            float floatValue = ((Float) obj).floatValue();
            if (!z || floatValue != 0.0f) {
                // Wire type 5 takes four little-endian bytes.
                writeVarint32((getFieldNumber(fieldDescriptor) << 3) | 5);
                out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(floatValue).array());
            }
            return;
        }
        if (obj instanceof Number) {
            // Wire type 0: the tag is the field number shifted with no type bits, then the value
            // as a 64-bit varint, so -1 takes ten bytes.
            long longValue = ((Number) obj).longValue();
            if (!z || longValue != 0) {
                Protobuf protobuf = (Protobuf) fieldDescriptor.b.get(Protobuf.class);
                if (protobuf == null) {
                    throw new T2.b_2("Field has no @Protobuf config");
                }
                int i2 = ((ProtobufConfig) protobuf).tag;
                writeVarint32(i2 << 3);
                writeVarint64(longValue);
                return;
            }
            return;
        }
        if (obj instanceof Boolean) {
            // True becomes varint 1 and false 0, which z drops.
            encodeInt(fieldDescriptor, ((Boolean) obj).booleanValue() ? 1 : 0, z);
            return;
        }
        if (obj instanceof byte[]) {
            byte[] bArr = (byte[]) obj;
            if (!z || bArr.length != 0) {
                writeVarint32((getFieldNumber(fieldDescriptor) << 3) | 2);
                writeVarint32(bArr.length);
                out.write(bArr);
                return;
            }
            return;
        }
        // Lookup is by exact runtime class, so a subclass of a registered class does not match
        // here.
        T2.d_2 objectEncoder = (T2.d_2) valueEncoders.get(obj.getClass());
        if (objectEncoder != null) {
            encodeNested(objectEncoder, fieldDescriptor, obj, z);
            return;
        }
        T2.a_2 valueEncoder = (T2.f_2) contextEncoders.get(obj.getClass());
        if (valueEncoder != null) {
            Y1.i_2 embeddedContext = valueWriter;
            embeddedContext.b = false;
            embeddedContext.d = fieldDescriptor;
            embeddedContext.c = z;
            valueEncoder.a(obj, embeddedContext);
            return;
        }
        // These pass true instead of z, so a value or ordinal of 0 is omitted even inside a
        // collection; an enum's first constant writes nothing.
        if (obj instanceof ValueProvider) {
            encodeInt(fieldDescriptor, ((ValueProvider) obj).value(), true);
        } else if (obj instanceof Enum) {
            encodeInt(fieldDescriptor, ((Enum) obj).ordinal(), true);
        } else {
            // Any remaining object becomes a nested message built by fallbackEncoder.
            encodeNested(fallbackEncoder, fieldDescriptor, obj, z);
        }
    }

    public final void encodeInt(T2.c_2 fieldDescriptor, int i, boolean z) throws IOException {
        // A negative int goes through writeVarint32 as an unsigned 32-bit pattern, so -1 takes
        // five bytes: FF FF FF FF 0F.
        if (!z || i != 0) {
            Protobuf protobuf = (Protobuf) fieldDescriptor.b.get(Protobuf.class);
            if (protobuf == null) {
                throw new T2.b_2("Field has no @Protobuf config");
            }
            int i2 = ((ProtobufConfig) protobuf).tag;
            writeVarint32(i2 << 3);
            writeVarint32(i);
        }
    }

    @Override
    public final T2.e_2 d(T2.c_2 fieldDescriptor, long j) throws IOException {
        // Unlike encodeValue, this always skips a zero and has no flag to keep it.
        if (j != 0) {
            Protobuf protobuf = (Protobuf) fieldDescriptor.b.get(Protobuf.class);
            if (protobuf == null) {
                throw new T2.b_2("Field has no @Protobuf config");
            }
            int i = ((ProtobufConfig) protobuf).tag;
            writeVarint32(i << 3);
            writeVarint64(j);
        }
        return this;
    }

    public final void encodeNested(T2.d_2 objectEncoder, T2.c_2 fieldDescriptor, Object obj, boolean z) throws IOException {
        long j;
        // First pass only counts the encoded bytes so the length prefix can be written before the data.
        Y1.b_2 lengthCounter = new Y1.b_2(1);
        lengthCounter.e = 0L;
        try {
            // out is restored on both the normal and the failing path, so an exception from the
            // encoder does not leave later writes going into the counter.
            OutputStream outputStream = out;
            out = lengthCounter;
            try {
                objectEncoder.a(obj, this);
                out = outputStream;
                j = lengthCounter.e;
            } catch (Throwable th) {
                out = outputStream;
                throw th;
            }
        } catch (Throwable th) {
            // A failure while closing the counter is attached as suppressed to the encoder's
            // exception instead of replacing it.
            try {
                lengthCounter.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        lengthCounter.close();
        // With z set, a nested message that produced no bytes is omitted entirely, tag included.
        if (z && j == 0) {
            return;
        }
        // The second run must produce exactly the counted bytes or the length prefix will not
        // match; a nested string "a" in field 1 counts 3 bytes (0A 01 61), so field 2 is written
        // as 12 03 followed by them.
        writeVarint32((getFieldNumber(fieldDescriptor) << 3) | 2);
        writeVarint64(j);
        objectEncoder.a(obj, this);
    }

    // Base-128 varint, lowest 7 bits first.
    public final void writeVarint32(int i) throws IOException {
        // -128 masks every bit above the low seven; while any is set, the low seven go out with
        // the continuation bit 128, so 300 is written as AC 02.
        while ((i & (-128)) != 0) {
            out.write((i & 0x7f) | 128);
            i >>>= 7;
        }
        out.write(i & 0x7f);
    }

    public final void writeVarint64(long j) throws IOException {
        // Same scheme over 64 bits; the unsigned shift ends a negative value after ten bytes, -1
        // giving nine FF bytes and then 01.
        while ((j & (-128L)) != 0) {
            out.write((((int) j) & 0x7f) | 128);
            j >>>= 7;
        }
        out.write(((int) j) & 0x7f);
    }

    /**
     * A missing config throws T2.b_2 rather than writing a field with an unknown number.
     */
    public static int getFieldNumber(T2.c_2 fieldDescriptor) {
        Protobuf protobuf = (Protobuf) fieldDescriptor.b.get(Protobuf.class);
        if (protobuf == null) {
            throw new T2.b_2("Field has no @Protobuf config");
        }
        return ((ProtobufConfig) protobuf).tag;
    }
}
