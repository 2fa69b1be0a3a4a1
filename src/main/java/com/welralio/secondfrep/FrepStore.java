/*
 * Keeps input device descriptions in the SQLite table device. Each row holds a devid, a type, a
 * version, a checksum and a packed little-endian blob. DeviceRecord packs its fields into that
 * blob with writeTo, unpacks them with readFrom, and computeChecksum hashes type, version and blob
 * into hash. resolveDeviceId packs a record, looks for a row with the same type, version and hash,
 * and reuses its devid; a type 1 record with no match is inserted as a new row. readRecord turns
 * the current cursor row back into a record and caches column positions in columnIndexes on first
 * use.
 */
package com.welralio.secondfrep;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class FrepStore {
    public static final String[] COLUMNS = new String[6];
    /**
     * Positions of _id, devid, i_type, i_version, i_hash and b_data, in that order. They are
     * filled once by initColumnIndexes and then reused for every later cursor.
     */
    public int[] columnIndexes;

    /**
     * One device description. Records sort by devId with devId 0 placed last, and matchScore rates
     * how closely two records agree.
     */
    public static final class DeviceRecord implements Comparable<DeviceRecord> {

        /**
         * devId and id are set together, either from the devid column or by resolveDeviceId.
         */
        public int devId;
        public int id;
        public boolean modified;

        /**
         * type and version live in their own columns, not in the blob; hash holds the value from
         * computeChecksum.
         */
        public int type;
        public int version;
        public int hash;

        public int flags;
        public int slots;

        public int lengthSecond;
        public int lengthFirst;
        public int recordVersion;
        public int product;
        public int vendor;
        public int bus;
        /**
         * extra is copied by copyFrom but is never written to or read from the blob.
         */
        public String extra;
        public String uniqueId;
        public String location;
        public String name;
        public String label;
        // 76 bytes: key bits (0-63), abs bits (64-71), rel bits (72-73), sw bits (74-75)
        public byte[] keyData;

        public DeviceRecord() {
            super();
            reset();
        }
        /**
         * Returns the bytes before the first zero as a String in the platform default charset; an
         * empty array or a leading zero gives an empty string. When no zero is found, the last
         * byte of the caller's array is overwritten with zero before the whole array is turned
         * into the string.
         */
        public static String readCString(byte[] data) {
            if(data.length == 0) return "";
            final int limit = data.length;
            int index = 0;

            for(; index < limit; index++) {
                if(data[index] == 0) break;
            }

            if(index == 0) return "";
            if(index == limit) data[limit - 1] = 0;

            return new String(data, 0, index);
        }

        /**
         * The index is split into byte index/8 and bit index%8, counting from the least
         * significant bit, so index 13 tests bit 5 of byte 1. A null array or a byte index past
         * the end gives false.
         */
        public static boolean testBit(final int index, final byte[] data) {
            if(data != null && data.length > (int)(index/8))
            {
                final byte b = data[(int)index/8];

                //test bit n
                if((b & (1 << (int)index%8)) != 0)
                {
                    //bit is set
                    return true;
                }
            }
            return false;
        }
        /**
         * Zeroes the array, then copies the string's default-charset bytes up to the array length
         * or the first zero byte. It returns false only for an empty array; a null or empty string
         * leaves the array all zeros and returns true. A string as long as the array or longer
         * fills it completely with no terminating zero: 85 bytes into 80 copies the first 80.
         */
        public static boolean writeCString(final String string, byte[] data) {
            if(data.length == 0) return false;
            Arrays.fill(data, (byte)0);
            if(string != null && string.length() > 0)
            {
                byte[] bytes = string.getBytes();
                if(bytes == null || bytes.length <= 0) return true;
                int length = data.length;

                if(length > bytes.length) length = bytes.length;
                int index = 0;

                for(; index < length; index++) {
                    data[index] = bytes[index];
                    if(bytes[index] == 0) break;
                }

                if(index == data.length - 1) data[data.length - 1] = 0;
            }

            return true;
        }

        public final boolean testKeyBit(final int index)
        {
            if(keyData == null || keyData.length <= 0) return false;
            return testBit(index, keyData);
        }

        /**
         * 0x200 is 512 bits, which is byte 64, where the abs bits start in keyData. Abs index 3
         * therefore tests bit 3 of byte 64.
         */
        public final boolean testAbsBit(final int index)
        {
            return testKeyBit(index + 0x200);
        }

        /**
         * A null argument compares equal, and a receiver with devId 0 returns 1 even against
         * another 0. Otherwise records order by the absolute value of devId, so -5 and 5 compare
         * equal.
         */
        @Override
        public final int compareTo(DeviceRecord record) {
            if(record == null) return 0;
            if(devId == 0) return 1;
            if(record.devId == 0) return -1;
            return Math.abs(devId) - Math.abs(record.devId);
        }

        /**
         * True only when every bit of mask is set: mask 0x14 needs both 0x10 and 0x04, and mask 0
         * is always true.
         */
        public final boolean hasFlags(final int mask) {
            return mask == (flags & mask);
        }

        /**
         * Starts with vendor and product as four-digit lowercase hex between colons, so vendor
         * 0x45e and product 0x28e give :045e:028e:. uniqueId is added when present. name, or
         * failing that location, is added only when vendor and product are both zero.
         */
        public final String buildUniqueKey() {
            String keys = String.format(":%04x:%04x:", new Object[]{vendor, product});

            if(uniqueId != null && !uniqueId.isEmpty()) {
                keys += "uniqueId:" + uniqueId;
            }

            if(vendor == 0 && product == 0) {
                if(name != null && !name.isEmpty()) {
                    keys += "name:" + name;
                } else if(location != null && !location.isEmpty()) {
                    keys += "location:" + location;
                }
            }

            return keys;
        }

        /**
         * Scores 0 unless flags and name are equal. A match starts at 1 and adds 4 for equal slots
         * when flag 0x10 is set, and 2 each for equal lengthFirst and lengthSecond when 0x10 and
         * 0x04 are both set. It adds 1 each for equal bus, vendor, product and recordVersion, for
         * a maximum of 13.
         */
        public final int matchScore(DeviceRecord record) {
            int score = 0;

            if(flags == record.flags && name != null && record.name != null && name.length() == record.name.length() && name.equals(record.name)) {
                score = 1;
                if(hasFlags(0x10) && slots == record.slots) {
                    score += 4;
                }
                if(hasFlags(0x14)) {
                    if(lengthFirst == record.lengthFirst) {
                        score += 2;
                    }
                    if(lengthSecond == record.lengthSecond) {
                        score += 2;
                    }
                }

                if(bus == record.bus) {
                    score += 1;
                }
                if(vendor == record.vendor) {
                    score += 1;
                }
                if(product == record.product) {
                    score += 1;
                }
                if(recordVersion == record.recordVersion) {
                    score += 1;
                }
            }
            return score;
        }

        /**
         * version goes back to 1 rather than 0, text fields become empty strings and keyData
         * becomes null; hash is left as it was.
         */
        public final void reset() {
            devId = 0;
            id = 0;
            modified = false;

            type = 0;
            version = 1;
            flags = 0;
            slots = 0;

            lengthSecond = 0;
            lengthFirst = 0;
            recordVersion = 0;
            product = 0;
            vendor = 0;
            bus = 0;

            extra = "";
            uniqueId = "";
            location = "";
            name = "";
            label = "";
            keyData = null;
        }

        /**
         * Writes little-endian from offset 0: flags, then label, name, location and uniqueId as
         * 80-byte zero-padded fields, then bus, vendor, product and recordVersion as 2 bytes each,
         * then lengthFirst, lengthSecond and slots as 4 bytes each, then 76 key bytes. That is
         * 4+320+8+12+76 = 420 bytes, so data must be at least that long.
         */
        public final void writeTo(byte[] data) {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) buffer).position(0);
            // One 80-byte scratch array serves all four strings; writeCString clears it before
            // each use.
            byte[] name = new byte[80];
            buffer.putInt(flags);

            if(!writeCString(label, name)) {
                return;
            }

            buffer.put(name, 0, 80);
            // label is re-read from its written bytes, so an overlong label is cut to its stored
            // form here; name, location and uniqueId keep their full values in memory.
            label = readCString(name);

            if(!writeCString(this.name, name)) {
                return;
            }

            buffer.put(name, 0, 80);
            if(!writeCString(location, name)) {
                return;
            }

            buffer.put(name, 0, 80);
            if(!writeCString(uniqueId, name)) {
                return;
            }

            buffer.put(name, 0, 80);
            // These fields are written as 16-bit shorts, so readFrom reads them back as unsigned
            // values from 0 to 65535.
            buffer.putShort((short)bus);
            buffer.putShort((short)vendor);
            buffer.putShort((short)product);
            buffer.putShort((short)recordVersion);
            buffer.putInt(lengthFirst);
            buffer.putInt(lengthSecond);
            buffer.putInt(slots);
            byte[] keys = new byte[76];
            Arrays.fill(keys, (byte)0);
            // keyData longer than 76 bytes is cut to 76, while shorter or missing key data is
            // padded with zeros.
            if(keyData != null) {
                int length = 76;
                if(length > keyData.length) length = keyData.length;

                for(int i = 0; i < length; i++) {
                    keys[i] = keyData[i];
                }
            }
            buffer.put(keys);
        }

        /**
         * Copies every field except devId, id and modified. Strings are copied with new String and
         * keyData with Arrays.copyOf, so the two records share no arrays; other's string fields
         * must be non-null.
         */
        public final void copyFrom(DeviceRecord other) {
            type = other.type;
            version = other.version;
            hash = other.hash;

            flags = other.flags;
            bus = other.bus;
            vendor = other.vendor;
            product = other.product;
            recordVersion = other.recordVersion;
            lengthFirst = other.lengthFirst;
            lengthSecond = other.lengthSecond;
            slots = other.slots;
            label = new String(other.label);
            name = new String(other.name);
            location = new String(other.location);
            uniqueId = new String(other.uniqueId);
            extra = new String(other.extra);

            if(other.keyData == null) {
                keyData = null;
            } else {
                keyData = Arrays.copyOf(other.keyData, other.keyData.length);
            }
        }

        //computes the checksum and sets hash
        public final int computeChecksum(byte[] data) {
            // Checksum is fed type, then version, then the data, and resolveDeviceId matches rows
            // on the resulting hash together with type and version.
            Checksum checksum = new Checksum();
            checksum.addInt(type);
            checksum.addInt(version);
            checksum.addBytes(data);
            hash = checksum.hash;
            return hash;
        }

        /**
         * Reads the writeTo layout from the buffer's current position after reset, so fields not
         * read keep their defaults. keyData is filled only when at least 76 bytes remain after
         * slots; otherwise it stays null. A buffer shorter than the 344 fixed bytes throws
         * BufferUnderflowException.
         */
        public final void readFrom(ByteBuffer buffer) {
            if(buffer == null) {
                return;
            }

            reset();
            byte[] name = new byte[80];
            flags = buffer.getInt();

            buffer.get(name, 0, 80);
            label = readCString(name);

            buffer.get(name, 0, 80);
            this.name = readCString(name);

            buffer.get(name, 0, 80);
            location = readCString(name);

            buffer.get(name, 0, 80);
            uniqueId = readCString(name);

            bus = buffer.getShort() & 0xFFFF;
            vendor = buffer.getShort() & 0xFFFF;
            product = buffer.getShort() & 0xFFFF;
            recordVersion = buffer.getShort() & 0xFFFF;

            lengthFirst = buffer.getInt();
            lengthSecond = buffer.getInt();

            slots = buffer.getInt();

            if(buffer.remaining() < 76) {
                return;
            }

            keyData = new byte[76];
            buffer.get(keyData, 0, keyData.length);
        }

        /**
         * Prints keyData as 64 key bytes, 8 abs bytes, 2 rel bytes and 2 sw bytes, each group only
         * when the array is long enough. pos counts the bytes left after each group: a 72-byte
         * array prints key and abs, then pos falls to 0 and then -2, so rel and sw are omitted.
         */
        @Override
        public final String toString() {
            String str = label + " " + sourcesToString(flags)
                + " name:"      + name
                + " loc:"       + location
                + " uniqid:"    + uniqueId
                + " bus:"       + bus
                + " vendor:"    + vendor
                + " product:"   + product
                + " version:"   + recordVersion
                + " len["       + lengthFirst + "," + lengthSecond + "]"
                + " slots:"     + slots
            ;
            if(keyData != null && keyData.length >= 64) {
                str += " key:" + keyData[0];
                for(int j = 1; j < 64; j++) {
                    str += "," + keyData[j];
                }
            }
            if(keyData != null) {
                int pos = keyData.length - 64;
                int limit = 8;
                if(pos >= limit) {
                    str += " abs:" + keyData[64];
                    for(int j = 1; j < limit; j++) {
                        str += "," + keyData[64 + j];
                    }
                }
                pos -= limit;
                limit = 2;
                if(pos >= limit) {
                    str += " rel:" + keyData[72];
                    str += "," + keyData[73];
                }
                pos -= limit;
                if(pos >= limit) {
                    str += " sw:" + keyData[74];
                    str += "," + keyData[75];
                }
            }
            return str;
        }
    }

    /**
     * where is inserted as SQL text, so callers must pass a valid expression. order follows ORDER
     * BY devid ASC and can carry a LIMIT clause, as resolveDeviceId does. A null or empty where
     * falls back to queryOrderedDevices, and the cursor is moved to its first row before it is
     * returned.
     */
    public static Cursor query(SQLiteDatabase database, String where, String order)
    {
        if(where == null || where.length() == 0) return queryOrderedDevices(database, order);
        Cursor cursor =
            database.rawQuery(
            "SELECT _id, devid, i_type, i_version, i_hash, " +
            "b_data FROM device WHERE " +
                where + " ORDER BY devid ASC " + order, null
            );
        if(cursor != null) cursor.moveToFirst();
        return cursor;
    }
    /**
     * limit is concatenated after the ORDER BY clause and must not be null.
     */
    public static Cursor queryOrderedDevices(SQLiteDatabase database, String limit)
    {
        Cursor cursor = database.rawQuery(
        "SELECT _id, devid, i_type, i_version, i_hash, b_data FROM device " +
            "ORDER BY devid ASC ".concat(limit), null
        );
        if(cursor != null) cursor.moveToFirst();
        return cursor;
    }

    /**
     * Each set bit adds a label with a leading space, and the sign bit 0x80000000 adds [EXTERNAL]
     * first. TOUCH (0x4) appears only without MULTITOUCH (0x10), so flags 0x15 give " KEYBOARD
     * MULTITOUCH".
     */
    public static String sourcesToString(int flags) {
        String flagsStr = "";
        if((flags & 0x80000000) == 0x80000000) {
            flagsStr += " [EXTERNAL]";
        }
        if((flags & 0x1) == 0x1) {
            flagsStr += " KEYBOARD";
        }
        if((flags & 0x2) == 0x2) {
            flagsStr += " ALPHAKEY";
        }
        if((flags & 0x8) == 0x8) {
            flagsStr += " CURSOR";
        }

        boolean cont = (flags & 0x4) == 0x4;
        boolean multi = (flags & 0x10) == 0x10;
        if(multi) {
            flagsStr += " MULTITOUCH";
        } else if(cont) {
            flagsStr += " TOUCH";
        }
        if((flags & 0x20) == 0x20) {
            flagsStr += " DPAD";
        }
        if((flags & 0x40) == 0x40) {
            flagsStr += " GAMEPAD";
        }
        if((flags & 0x80) == 0x80) {
            flagsStr += " SWITCH";
        }
        if((flags & 0x100) == 0x100) {
            flagsStr += " JOYSTICK";
        }
        return flagsStr;
    }

    /**
     * Returns devid when the row is inserted, and 0 when SQLiteDatabase.insert reports failure
     * with -1.
     */
    public static int insertDevice(SQLiteDatabase database, int devid, int type,
                               int version, int hash, byte[] data)
    {
        ContentValues device = new ContentValues();
        device.put("devid", Integer.valueOf(devid));
        device.put("i_type", Integer.valueOf(type));
        device.put("i_version", Integer.valueOf(version));
        device.put("i_hash", Integer.valueOf(hash));
        device.put("b_data", data);
        return database.insert("device", null, device) >= 0? devid: 0;
    }

    /**
     * Returns null for an empty cursor. Otherwise it builds a record from the current row, parsing
     * b_data when present and then overwriting devId, id, type, version and hash from their own
     * columns; a null b_data leaves the reset defaults. The blob must be at least 420 bytes, or
     * wrap throws IndexOutOfBoundsException.
     */
    public final DeviceRecord readRecord(Cursor cursor) {
        if(cursor.getCount() <= 0) return null;
        DeviceRecord record = new DeviceRecord();
        if(cursor.getCount() > 0) {
            if(columnIndexes == null) {
                initColumnIndexes(cursor);
            }
            final int indexes[] = columnIndexes;
            if(cursor.getCount() > 0) {
                final byte[] howMuch = cursor.getBlob(indexes[5]);
                if(howMuch != null) {
                    ByteBuffer buffer = ByteBuffer.wrap(howMuch, 0, 420).
                        order(ByteOrder.LITTLE_ENDIAN);
                    record.readFrom(buffer);
                } else {
                    record.reset();
                }
                cursor.getLong(indexes[0]);
                // Both devId and id are taken from the devid column.
                record.devId = record.id = cursor.getInt(indexes[1]);
                record.type = cursor.getInt(indexes[2]);
                record.version = cursor.getInt(indexes[3]);
                record.hash = cursor.getInt(indexes[4]);
                return record;
            }
        }
        return null;
    }

    /**
     * Columns are looked up by name. The cached result suits every cursor from query or
     * queryOrderedDevices, because both select the same columns in the same order.
     */
    public final void initColumnIndexes(Cursor cursor)
    {
        final int indexes[] = new int[6];
        indexes[0] = cursor.getColumnIndex("_id");
        indexes[1] = cursor.getColumnIndex("devid");
        indexes[2] = cursor.getColumnIndex("i_type");
        indexes[3] = cursor.getColumnIndex("i_version");
        indexes[4] = cursor.getColumnIndex("i_hash");
        indexes[5] = cursor.getColumnIndex("b_data");

        columnIndexes = indexes;
    }

    /**
     * Forces version to 1, packs and checksums the record, and returns the devid of a row with the
     * same type, version and hash. With no match, a type 1 record is inserted as a new row; any
     * other type returns 0 and leaves the record's ids unchanged. When the result is non-zero,
     * devId and id are set to it.
     */
    public final int resolveDeviceId(SQLiteDatabase database, DeviceRecord record) {
        Cursor cursor = null;
        int id = 0;
        int resultId = 0;
        byte[] bData = new byte[420];
        record.version = 1;
        record.writeTo(bData);
        record.computeChecksum(bData);

        int type = record.type;
        int version = record.version;
        int hash = record.hash;

        String filter = "i_type=" + type + " AND i_version=" + version + " AND i_hash=" + hash;
        cursor = query(database, filter, " LIMIT 1");

        if(cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                if(columnIndexes == null) {
                    initColumnIndexes(cursor);
                }
                id = cursor.getInt(columnIndexes[1]);
            }
            cursor.close();
            cursor = null;
        }

        if(id != 0) {
            resultId = id;
        } else if(type == 1) {
            // new devices get the next free id, starting at 128
            cursor = database.rawQuery("SELECT max(devid) FROM device", null);
            int maxId = -1;
            if(cursor != null) {
                if(cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    maxId = cursor.getInt(0);
                }
                cursor.close();
                cursor = null;
            }
            // If the current maximum is 200, the new id is 201. If the maximum is 5, or the query
            // gave no row, the new id is 128.
            int nextId = maxId + 1;
            resultId = insertDevice(database, nextId < 128 ? 128 : nextId, type, version, hash, bData);
        }

        if(resultId != 0) {
            record.devId = resultId;
            record.id = resultId;
        }
        return resultId;
    }

}
