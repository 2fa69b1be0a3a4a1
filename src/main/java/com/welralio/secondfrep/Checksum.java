/*
 * Builds an int hash that starts at 17 and folds in each value as hash = 37 * hash + value,
 * letting int overflow wrap. addObject chooses by runtime type: each primitive array is walked
 * element by element, Object[] recurses into its elements, any other object adds its hashCode, and
 * null multiplies by 37 only. The result depends on the order of calls, so callers must add values
 * in a fixed order to get comparable hashes.
 */
package com.welralio.secondfrep;

import java.util.HashSet;

public final class Checksum {
    public int hash;

    public Checksum() {
        super();
        this.hash = 17;
    }

    public final void addInt(int v) {
        this.hash = 37 * this.hash + v;
    }

    public final void addLong(long v) {
        // Folds the high 32 bits into the low 32 bits with XOR, then truncates. For example, v =
        // 1L << 32 gives v ^ (v >> 32) = 0x100000001, which truncates to 1.
        this.hash = 37 * this.hash + (int)(v ^ v >> 32);
    }

    public final void addObject(Object o) {
        int i = 0;
        if (o == null) {
            // Null adds as the value 0. A null and an object whose hashCode is 0 therefore give
            // the same hash.
            this.hash *= 37;
            return;
        }
        if (o instanceof long[]) {
            long[] lo = (long[])o;
            while (i < lo.length) {
                this.addLong(lo[i]);
                i = i + 1;
            }
            return;
        }
        if (o instanceof int[]) {
            this.addInts((int[])o);
            return;
        }
        if (o instanceof short[]) {
            short[] so = (short[])o;
            while (i < so.length) {
                this.hash = this.hash * 37 + so[i];
                i = i + 1;
            }
            return;
        }
        if (o instanceof char[]) {
            char[] co = (char[])o;
            while (i < co.length) {
                this.hash = this.hash * 37 + co[i];
                i = i + 1;
            }
            return;
        }
        else if (o instanceof byte[]) {
            this.addBytes((byte[])o);
            return;
        }
        else {
            if (o instanceof double[]) {
                double[] dv = (double[])o;
                while (i < dv.length) {
                    // Doubles are hashed by their IEEE bit pattern, so 0.0 and -0.0 give different
                    // hashes.
                    this.addLong(Double.doubleToLongBits(dv[i]));
                    i = i + 1;
                }
                return;
            }
            if (o instanceof float[]) {
                float[] fv = (float[])o;
                while (i < fv.length) {
                    this.hash = 37 * this.hash + Float.floatToIntBits(fv[i]);
                    i = i + 1;
                }
                return;
            }
            if (o instanceof boolean[]) {
                boolean[] bv = (boolean[])o;
                while (i < bv.length) {
                    // true adds 0 and false adds 1. Starting from 17, {true} gives 629 and {false}
                    // gives 630.
                    this.hash = this.hash * 37 + ((bv[i] ? 1 : 0) ^ 0x1);
                    i = i + 1;
                }
                return;
            }
            if (o instanceof Object[]) {
                Object[] o2 = (Object[])o;
                while (i < o2.length) {
                    // Nested arrays are hashed by their contents through recursion, not by their
                    // identity.
                    this.addObject(o2[i]);
                    i = i + 1;
                }
                return;
            }
            else {
                // Any other object adds its own hashCode, so equal objects with consistent
                // hashCode give equal results.
                this.hash *= 37;
                this.hash += o.hashCode();
                return;
            }
        }
    }

    public final void addBytes(byte[] b) {
        if (b == null) {
            this.hash *= 37;
            return;
        }
        int i = 0;
        while (i < b.length) {
            // Bytes are signed, so 0xFF adds -1. Starting from 17, {1, -1} gives 17*37+1 = 630,
            // then 630*37-1 = 23309.
            this.hash = this.hash * 37 + b[i];
            i = i + 1;
        }
    }

    public final void addInts(int[] iv) {
        if (iv == null) {
            this.hash *= 37;
            return;
        }
        int i = 0;
        while (i < iv.length) {
            this.addInt(iv[i]);
            i = i + 1;
        }
    }

    static {
        new ThreadLocal<Object>() {
            @Override
            public final Object initialValue() {
                return new HashSet<>();
            }
        };
    }
}
