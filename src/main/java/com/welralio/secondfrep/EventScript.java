package com.welralio.secondfrep;

import android.os.Build;


import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public final class EventScript {
    public byte[] data = null;
    public int dataLength = 0;
    public byte kind = (byte) 0;
    public int count = 0;
    public int span = 0;
    public int value = 0;

    public int id = -1;

    public EventScript() {
    }

    public static final class ConfigBlock {
        public float scaleX;
        public float scaleY;
        public int width = 0;
        public int height = 0;
        public int depth = 0;
        public int mode = 0;
        public int rate = 0;
        public int gain = 0;
        public int level = 0;
        public int offset = 0;
        public int limit = 0;
        public int red = 0;
        public int green = 0;
        public int blue = 0;
        public int alpha = 0;
        public int flags = 0;

        public ConfigBlock() {
            this.scaleY = 0.0f;
            this.scaleX = 0.0f;
        }

        public final boolean readFrom(ByteBuffer buffer) {
            try {
                this.mode = buffer.getInt();
                this.width = buffer.getInt();
                this.height = buffer.getInt();
                this.depth = buffer.getInt();
                this.rate = buffer.getInt();
                this.gain = buffer.getInt();
                this.offset = buffer.getInt();
                this.limit = buffer.getInt();
                this.scaleX = buffer.getFloat();
                this.scaleY = buffer.getFloat();
                this.red = buffer.getInt();
                this.green = buffer.getInt();
                this.blue = buffer.getInt();
                this.alpha = buffer.getInt();
                this.flags = buffer.getInt();
                this.level = buffer.getInt();
                return true;
            } catch (BufferUnderflowException e) {
                return false;
            }
        }

        public final byte[] toBytes() {
            byte[] bArr = new byte[66];
            ByteBuffer order = ByteBuffer.wrap(bArr).order(ByteOrder.LITTLE_ENDIAN);
            order.put((byte) 90).put((byte) 1);
            order.putInt(this.mode).putInt(this.width).putInt(this.height).putInt(this.depth).putInt(this.rate).putInt(this.gain).putInt(this.offset).putInt(this.limit).putFloat(this.scaleX).putFloat(this.scaleY).putInt(this.red).putInt(this.green).putInt(this.blue).putInt(this.alpha).putInt(this.flags).putInt(this.level);
            return bArr;
        }

        public final void setValues(int mode, int width, int height, int depth) {
            this.mode = mode;
            this.width = width;
            this.height = height;
            this.depth = depth;
        }
    }

    public static final class InputEvent2 {
        public short devid = 0;
        public int delay = 0;
        public short type = 0;
        public short code = 0;
        public int value = 0;

        public InputEvent2() {
        }

        public InputEvent2(int i) {
        }

        @Override
        public final String toString() {
            return (isDelayable(0) ? "-" : "") + "devid:" + this.devid + " type:" + this.type + " code:" + this.code + " value:" + this.value + " delay(ms):" + this.delay;
        }

        public final boolean isSyncKey() {
            return this.type == (short) 0 && (this.code == (short) 4 || this.code == (short) 5);
        }

        public final boolean isXAxis() {
            return this.type == (short) 3 && (this.code == (short) 0 || this.code == (short) 53);
        }

        public final boolean isYAxis() {
            return this.type == (short) 3 && (this.code == (short) 1 || this.code == (short) 54);
        }

        public final boolean isDelayable(int i) {
            if (!isSyncKey()) {
                if (this.type != (short) 0 && (i <= 0 || ((this.type != (short) 1 || this.value != 0) && (this.type != (short) 4 || (this.code == (short) 4 && this.value == 1))))) {
                    if (this.type == (short) 3 && this.code == (short) 57 && this.value == -1) {
                        return true;
                    }
                    if (this.type == (short) 3 && (this.code == (short) 24 || this.code == (short) 58) && this.value == 0) {
                        return true;
                    }
                    if (this.type == (short) 3 && this.code == (short) 48 && this.value == 0) {
                        return true;
                    }
                    return this.type == (short) 1 && this.value == 0;
                }
                return true;
            }
            return false;
        }
    }

    public static int commandParam(byte kind) {
        if (kind == (byte) 102) {
            return 4;
        }
        if (kind == (byte) 110 || kind == (byte) 109) {
            return 8;
        }
        if (kind == (byte) 111) {
            return 2;
        }
        if (kind == (byte) 98) {
            return 3;
        }
        if (kind == (byte) 97) {
            return 6;
        }
        if (kind == (byte) 99) {
            return 5;
        }
        if (kind == (byte) 118) {
            return 512;
        }
        if (kind == (byte) 100) {
            return 256;
        }
        if (kind == (byte) 105) {
            return 64;
        }
        if (kind == (byte) 42) {
            return 1;
        }
        if (kind == (byte) 64) {
            return 32;
        }
        if (kind == (byte) 115) {
            return -1;
        }
        if (kind == (byte) 101) {
            return -2;
        }
        if (kind == (byte) 47) {
            return 1024;
        }
        if (kind == (byte) 95) {
            return -4;
        }
        return 0;
    }

    public static int commandParamOf(byte[] bytes) {
        return bytes == null ? 0 : commandParam(bytes[0]);
    }

    public static boolean isSimpleType(int param) {
        return param == -4 || param == 3 || param == 128 || param == 1024 || param == -2 || param == -1;
    }

    public static boolean isKnownType(int param) {
        return param == -4 || param == 32 || param == 64 || param == 128 || param == 256 || param == 512 || param == 1024 || param == -2 || param == -1 || param == 2 || param == 3;
    }

    public static void writeHeaderBytes(byte[] data, byte kind, int id, int count, int value, int span) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(kind);
        buffer.putInt(id);
        buffer.putInt(count);
        buffer.putInt(value);
        buffer.putInt(span);
    }

    public EventScript(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        this.kind = buffer.get();
        this.id = buffer.getInt();
        this.count = buffer.getInt();
        this.value = buffer.getInt();
        this.span = buffer.getInt();
        if (this.count > 0) {
            int param = commandParam(this.kind);
            if (param == -4) {
                this.count = 1;
                this.span = 0;
                this.value = 0;
                this.data = new byte[]{this.kind};
                return;
            } else if (param == 8) {
                this.dataLength = this.count + 17;
                this.data = new byte[this.dataLength];
                System.arraycopy(bytes, 0, this.data, 0, this.dataLength);
                return;
            } else if (param == 32) {
                this.dataLength = this.count + 17;
                this.data = new byte[this.dataLength];
                System.arraycopy(bytes, 0, this.data, 0, this.dataLength);
                return;
            } else if (param == 64) {
                this.dataLength = 17;
                this.data = new byte[this.dataLength];
                System.arraycopy(bytes, 0, this.data, 0, this.dataLength);
                return;
            } else if (param == 128) {
                return;
            } else {
                if (param == 256) {
                    this.dataLength = (this.count * 420) + 17;
                    this.data = new byte[this.dataLength];
                    System.arraycopy(bytes, 0, this.data, 0, this.dataLength);
                    return;
                } else if (param == 512) {
                    this.dataLength = this.count + 17;
                    this.data = new byte[this.dataLength];
                    System.arraycopy(bytes, 0, this.data, 0, this.dataLength);
                    return;
                } else if (param == 1024) {
                    this.dataLength = 17;
                    this.data = new byte[this.dataLength];
                    System.arraycopy(bytes, 0, this.data, 0, this.dataLength);
                    return;
                } else if (param == -2 || param == -1 || param == 1 || param == 2 || param == 3) {
                    this.count = 1;
                    this.span = 0;
                    this.value = 0;
                    this.data = new byte[]{this.kind};
                    return;
                } else {
                    this.dataLength = (this.count * 16) + 17;
                    this.data = new byte[this.dataLength];
                    System.arraycopy(bytes, 0, this.data, 0, this.dataLength);
                    return;
                }
            }
        }
    }

    // Reads the rest of a header whose kind byte was already consumed; the body is copied including that header.
    public EventScript(byte kind, ByteBuffer buffer) {
        this.kind = kind;
        this.id = buffer.getInt();
        this.count = buffer.getInt();
        this.value = buffer.getInt();
        this.span = buffer.getInt();
        if (this.count > 0) {
            int param = commandParam(this.kind);
            if (param != -4) {
                if (param == 8) {
                    this.dataLength = this.count + 17;
                    this.data = new byte[this.dataLength];
                    buffer.position(buffer.position() - 17);
                    buffer.get(this.data, 0, this.dataLength);
                    return;
                }
                if (param == 128) {
                    return;
                }
                if (param == 256) {
                    this.dataLength = (this.count * 420) + 17;
                    this.data = new byte[this.dataLength];
                    buffer.position(buffer.position() - 17);
                    buffer.get(this.data, 0, this.dataLength);
                    return;
                }
                if (param == 1024) {
                    return;
                }
                if (param != -2 && param != -1 && param != 1 && param != 2 && param != 3) {
                    this.dataLength = (this.count * 16) + 17;
                    this.data = new byte[this.dataLength];
                    buffer.position(buffer.position() - 17);
                    buffer.get(this.data, 0, this.dataLength);
                    return;
                }
            }
            this.count = 1;
            this.span = 0;
            this.value = 0;
            this.data = new byte[]{this.kind};
        }
    }

    public static EventScript allocate(int entryCount) {
        if (entryCount > 12288) {
            return null;
        }
        int totalLen = (16 * entryCount) + 17;
        byte[] raw = new byte[totalLen];
        writeHeaderBytes(raw, (byte) 0, -1, entryCount, 0, 0);
        EventScript r = new EventScript(raw);
        r.dataLength = totalLen;
        r.kind = (byte) 0;
        r.updateHeader(-1);
        return r;
    }

    public static byte[] encodeInts(int[] values, int lastIndex, boolean multiLayout) {
        int count = 0;
        if (lastIndex > 0) {
            count = lastIndex + 1;
        }
        if (values == null) {
            count = 0;
        } else if (count > values.length) {
            count = values.length;
        }
        byte[] packet = new byte[(count * 4) + 17];
        writeHeaderBytes(packet, (byte) 73, 0, count, multiLayout ? 1 : 0, 0);
        if (count > 0) {
            ByteBuffer buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
            buffer.position(17);
            for (int i = 0; i < count; i++) {
                buffer.putInt(values[i]);
            }
        }
        return packet;
    }

    public static byte[] buildHeader() {
        byte[] data = new byte[29];
        writeHeaderBytes(data, (byte) 110, 0, 12, 0, 0);
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        buffer.position(17);
        buffer.putInt(1).putInt(Build.VERSION.SDK_INT);
        buffer.putInt(0);
        return data;
    }

    public static EventScript buildKeyScript(short[] keyCodes, int iterations, int keyDuration) {
        if (iterations <= 0 || keyCodes.length == 0) {
            return null;
        }
        EventScript script = allocate(keyCodes.length * iterations * 4);
        if (script == null || iterations == 0 || keyCodes.length == 0) {
            return null;
        }
        script.setValueAndUpdate(keyDuration, 0);
        script.span = (iterations * keyDuration) * keyCodes.length;
        script.writeHeader();
        boolean isFirst = true;
        int eventIdx = 0;
        for (int i = 0; i < iterations; i++) {
            int j = 0;
            while (j < keyCodes.length) {
                if (isFirst) {
                    script.putEvent(eventIdx, (short) 256, 0, (short) 1, keyCodes[j], 1);
                    script.putEvent(eventIdx + 1, (short) 256, 0, (short) 0, (short) 0, 0);
                    script.putEvent(eventIdx + 2, (short) 256, 0, (short) 1, keyCodes[j], 0);
                    script.putEvent(eventIdx + 3, (short) 256, 0, (short) 0, (short) 0, 0);
                    isFirst = false;
                    eventIdx += 4;
                } else {
                    script.putEvent(eventIdx, (short) 256, keyDuration, (short) 1, keyCodes[j], 1);
                    script.putEvent(eventIdx + 1, (short) 256, 0, (short) 0, (short) 0, 0);
                    script.putEvent(eventIdx + 2, (short) 256, 0, (short) 1, keyCodes[j], 0);
                    script.putEvent(eventIdx + 3, (short) 256, 0, (short) 0, (short) 0, 0);
                    eventIdx += 4;
                }
                j++;
            }
        }
        return script;
    }

    public static EventScript buildKeyTap(int delayMs, short keyCode) {
        EventScript script = allocate(4);
        if (script == null) {
            return null;
        }
        script.setValueAndUpdate(delayMs, 0);
        script.span = delayMs;
        script.writeHeader();
        script.putEvent(0, (short) 257, 0, (short) 1, keyCode, 1);
        script.putEvent(1, (short) 257, 0, (short) 0, (short) 0, 0);
        script.putEvent(2, (short) 257, 0, (short) 1, keyCode, 0);
        script.putEvent(3, (short) 257, delayMs, (short) 0, (short) 0, 0);
        return script;
    }

    public static EventScript readFrom(byte kind, int entryCount, ByteBuffer buffer) {
        EventScript r = new EventScript();
        r.kind = kind;
        int bodyLen = entryCount + 1;
        if (bodyLen <= 0) {
            bodyLen = 1;
        }
        r.data = new byte[bodyLen];
        r.data[0] = kind;
        int bodyPos = buffer.position();
        if (entryCount >= 4) {
            r.id = buffer.getInt();
        }
        if (entryCount >= 8) {
            r.count = buffer.getInt();
        }
        if (entryCount >= 12) {
            r.value = buffer.getInt();
        }
        if (entryCount >= 16) {
            r.span = buffer.getInt();
        }
        buffer.position(bodyPos);
        if (entryCount > 0) {
            buffer.get(r.data, 1, entryCount);
            buffer.position(bodyPos);
        }
        return r;
    }

    public static byte[] encodeString(int count, String label) {
        byte[] nameBytes = label.getBytes();
        byte[] messageData = new byte[nameBytes.length + 17];
        writeHeaderBytes(messageData, (byte) 75, count, nameBytes.length, 0, 0);
        ByteBuffer.wrap(messageData, 17, nameBytes.length).order(ByteOrder.LITTLE_ENDIAN).put(nameBytes, 0, nameBytes.length);
        return messageData;
    }

    public static byte[] encodeText(int kind, String text) {
        byte[] textChars = text.getBytes();
        byte[] data = new byte[textChars.length + 17];
        writeHeaderBytes(data, (byte) 84, kind, textChars.length, 0, 0);
        ByteBuffer.wrap(data, 17, textChars.length).order(ByteOrder.LITTLE_ENDIAN).put(textChars, 0, textChars.length);
        return data;
    }

    public static byte[] buildEmptyHeader(int span, int kind) {
        byte[] header = new byte[17];
        writeHeaderBytes(header, (byte) 87, kind, 0, 0, span);
        return header;
    }

    public final boolean putEvent(int index, short param1, int value, short param2, short param3, int extra) {
        if (index >= this.count) {
            return false;
        }
        int offset = (index * 16) + 17;
        ByteBuffer buffer = ByteBuffer.wrap(this.data, offset, 16).order(ByteOrder.LITTLE_ENDIAN);
        buffer.position(offset);
        buffer.putShort(param1);
        buffer.putShort((short) 0);
        buffer.putInt(value);
        buffer.putShort(param2);
        buffer.putShort(param3);
        buffer.putInt(extra);
        return true;
    }

    public final void updateHeader(int id) {
        writeHeaderBytes(this.data, this.kind, id, this.count, this.value, this.span);
    }

    public final void setValueAndUpdate(int value, int id) {
        this.value = value;
        updateHeader(id);
    }

    public final void writeHeader() {
        byte[] bArr = this.data;
        if (bArr != null && bArr.length >= 17) {
            ByteBuffer order = ByteBuffer.wrap(this.data, 0, 17).order(ByteOrder.LITTLE_ENDIAN);
            order.put(this.kind);
            order.putInt(this.id);
            order.putInt(this.count);
            order.putInt(this.value);
            order.putInt(this.span);
        }
    }

    public final EventScript slice(int i, int i2) {
        if (i < 0) {
            return null;
        }
        if (i2 < 0) {
            i2 = this.count - 1;
        }
        int i4 = i2 - i + 1;
        if (i4 <= 0) {
            return null;
        }
        EventScript allocate = allocate(i4);
        byte[] bArr = this.data;
        int i5 = 16 * i4;
        ByteBuffer.wrap(bArr, (i * 16) + 17, i5).order(ByteOrder.LITTLE_ENDIAN).get(allocate.data, 17, i5);
        InputEvent2 event = allocate.getEvent(0);
        i4 = event.delay;
        event.delay = 0;
        allocate.putEvent(0, event.devid, 0, event.type, event.code, event.value);
        i5 = 0;
        for (int i3 = 0; i3 < allocate.count; i3++) {
            if (allocate.readEventInto(i3, event)) {
                i5 += event.delay;
            }
        }
        allocate.kind = this.kind;
        allocate.id = this.id;
        allocate.value = i4;
        allocate.span = i5;
        allocate.writeHeader();
        return allocate;
    }

    // Fills the list with all events and returns the number of distinct device ids.
    public final int readEvents(ArrayList<InputEvent2> arrayList) {
        if (this.count <= 0) {
            return -1;
        }
        if (arrayList == null) {
            return 0;
        }
        arrayList.clear();
        ArrayList deviceIds = new ArrayList();
        ByteBuffer order = ByteBuffer.wrap(this.data, 17, 16*this.count).order(ByteOrder.LITTLE_ENDIAN);
        order.position(17);
        for (int i = 0; i < this.count; i++) {
            InputEvent2 inputEvent = new InputEvent2(0);
            readFields(order, inputEvent);
            arrayList.add(inputEvent);
            if (!deviceIds.contains(Short.valueOf(inputEvent.devid))) {
                deviceIds.add(Short.valueOf(inputEvent.devid));
            }
        }
        return deviceIds.size();
    }

    // Reads one 16-byte event at the buffer's position: device id, 2 unused bytes, delay, type,
    // code and value.
    private static void readFields(ByteBuffer order, InputEvent2 inputEvent) {
        inputEvent.devid = order.getShort();
        order.getShort();
        inputEvent.delay = order.getInt();
        inputEvent.type = order.getShort();
        inputEvent.code = order.getShort();
        inputEvent.value = order.getInt();
    }

    public final InputEvent2 getEvent(int i) {
        if (i >= this.count) {
            return null;
        }
        byte[] bArr = this.data;
        ByteBuffer order = bArr == null ? null : ByteBuffer.wrap(bArr).order(ByteOrder.LITTLE_ENDIAN);
        if (order == null) {
            return null;
        }
        InputEvent2 inputEvent = new InputEvent2();
        order.position((i * 16) + 17);
        readFields(order, inputEvent);
        return inputEvent;
    }

    public final void setEvent(int i, InputEvent2 inputEvent) {
        putEvent(i, inputEvent.devid, inputEvent.delay, inputEvent.type, inputEvent.code, inputEvent.value);
    }

    public final boolean readEventInto(int i, InputEvent2 inputEvent) {
        if (inputEvent == null) {
            return false;
        }
        if (i >= this.count) {
            return false;
        }
        byte[] bArr = this.data;
        ByteBuffer order = bArr == null ? null : ByteBuffer.wrap(bArr).order(ByteOrder.LITTLE_ENDIAN);
        if (order == null) {
            return false;
        }
        order.position((i * 16) + 17);
        readFields(order, inputEvent);
        return true;
    }

    public final boolean readItems(ArrayList<FrepStore.DeviceRecord> arrayList) {
        int i;
        if (commandParam(this.kind) == 256) {
            arrayList.clear();
            i = 0;
            while (i < this.count) {
                FrepStore.DeviceRecord frepNode = new FrepStore.DeviceRecord();
                frepNode.readFrom(ByteBuffer.wrap(this.data, (i * 420) + 17, 420).order(ByteOrder.LITTLE_ENDIAN));
                frepNode.id = i + 1;
                frepNode.devId = frepNode.id;
                frepNode.modified = true;
                frepNode.type = frepNode.hasFlags(Integer.MIN_VALUE) ? 1 : 0;
                arrayList.add(frepNode);
                i++;
            }
            return true;
        }
        return false;
    }
}
