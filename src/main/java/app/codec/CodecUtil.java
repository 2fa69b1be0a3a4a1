/*
 * Gathers static collection and hashing helpers, plus an instance that fills a codec builder and
 * casts raw input to bytes. The only state the static side shares is libraryCache, which
 * forLibrary creates on first use and reads under the class lock. Every other static helper works
 * only on its arguments. The instance side is INSTANCE, built with kind 1: configure pairs each
 * message class with an encoder object on a U2.a_2 builder, and apply returns its input cast to
 * byte[].
 */
package app.codec;

import java.io.IOException;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.Set;

public final class CodecUtil implements S0.e_2 {
    /**
     * Lookup cache for forLibrary. It stays null until the first forLibrary call, and in this
     * class it is assigned only there, while the CodecUtil class lock is held.
     */
    public static X1.y_2 libraryCache;
    /**
     * Shared instance used for configuration and byte pass-through; kind 1 falls into the default
     * branch of apply.
     */
    public static final CodecUtil INSTANCE = new CodecUtil(1);
    public final int kind;

    public CodecUtil(int kind) {
        this.kind = kind;
    }

    /**
     * Mixes an element's hash code in three steps: multiply by a constant, rotate left 15 bits,
     * multiply by a second constant. Widening to long and casting back keeps only the low 32 bits,
     * the same as an int multiply. A null element hashes to 0, and 0 stays 0 through each step, so
     * null always yields 0.
     */
    public static int hashElement(Object obj) {
        int hashCode = obj == null ? 0 : obj.hashCode();
        return Integer.rotateLeft((int) (((long) hashCode) * -862048943), 15) * 461845907;
    }

    /**
     * Picks F_2 when the list implements RandomAccess and G_2 otherwise; both get the same list
     * and function, and the caller sees only an AbstractList.
     */
    public static AbstractList transform(List list, q8 function) {
        return list instanceof RandomAccess ? new F_2(list, function) : new G_2(list, function);
    }

    /**
     * Null-tolerant equality: the same reference, including both null, gives true, and a null
     * first with a non-null second gives false. Otherwise the answer is first.equals(second), so
     * only the first argument's equals is consulted; equal("x", null) therefore rests on
     * String.equals, which returns false.
     */
    public static boolean equal(Object first, Object second) {
        boolean result = true;
        if (first != second) {
            if (first != null) {
                if (!first.equals(second)) {
                    return false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Looks up the cached value for a library name. A null name fails with NullPointerException
     * before the cache is touched. The method holds the class lock, so creating the cache and
     * looking up in it never overlap with another caller.
     */
    public static synchronized t8 forLibrary(String libraryName) {
        if (libraryName == null) {
            throw new NullPointerException("Null libraryName");
        }
        // Bit 1 and bit 2 mark the two required properties as set.
        byte flags = (byte) ((byte) 1 | 2);
        if (flags == 3) {
            // The name is wrapped in an l8 key for the lookup; the stored value comes back cast to
            // t8.
            l8 key = new l8(libraryName);
            t8 result;
            synchronized (CodecUtil.class) {
                // The first call creates the cache with argument 2; later calls reuse that same
                // object.
                if (CodecUtil.libraryCache == null) {
                    CodecUtil.libraryCache = new X1.y_2(2);
                }
                result = (t8) CodecUtil.libraryCache.b(key);
            }
            return result;
        }
        StringBuilder missing = new StringBuilder();
        if ((flags & 1) == 0) {
            missing.append(" enableFirelog");
        }
        if ((flags & 2) == 0) {
            missing.append(" firelogEventType");
        }
        throw new IllegalStateException("Missing required properties:".concat(missing.toString()));
    }

    /**
     * Joins elements with a single "\n" between neighbours and none at the end: [a, b, c] gives
     * "a\nb\nc", one element gives just that element, and an empty list gives "". CharSequence
     * elements are appended as they are; anything else goes through toString.
     */
    public static String joinLines(AbstractList list) {
        Iterator iterator = list.iterator();
        StringBuilder builder = new StringBuilder();
        try {
            if (iterator.hasNext()) {
                Object first = iterator.next();
                // A null element stops the join with NullPointerException instead of appending the
                // text "null".
                Objects.requireNonNull(first);
                ((Appendable) builder).append(first instanceof CharSequence ? (CharSequence) first : first.toString());
                // Each later element is preceded by the separator, which is why the first element
                // is handled before the loop.
                while (iterator.hasNext()) {
                    ((Appendable) builder).append((CharSequence) "\n");
                    Object next = iterator.next();
                    Objects.requireNonNull(next);
                    ((Appendable) builder).append(next instanceof CharSequence ? (CharSequence) next : next.toString());
                }
            }
        } catch (IOException e) {
            // The appends go through Appendable, whose append declares IOException, but a
            // StringBuilder never throws it, so reaching this point is treated as an internal
            // error and rethrown unchecked.
            throw new AssertionError(e);
        }
        return builder.toString();
    }

    /**
     * Removes from set every element found in collection and reports whether set changed; a null
     * collection throws NullPointerException. When collection is a Set larger than set, it walks
     * set and asks collection about each element, otherwise it removes each element of collection
     * from set. For example, a set of 3 against a Set of 10 costs 3 membership checks instead of
     * 10 removals.
     */
    public static boolean removeAll(W_2 set, Collection collection) {
        Objects.requireNonNull(collection);
        // An O_2 is replaced by its elementSet, so the Set branch below can apply to it.
        if (collection instanceof O_2) {
            collection = ((O_2) collection).elementSet();
        }
        boolean isSet = collection instanceof Set;
        boolean changed = false;
        if (isSet && collection.size() > set.size()) {
            Iterator iterator = set.iterator();
            Objects.requireNonNull(collection);
            while (iterator.hasNext()) {
                if (collection.contains(iterator.next())) {
                    // Removing through the iterator lets set change while it is being walked
                    // without breaking the loop.
                    iterator.remove();
                    changed = true;
                }
            }
            return changed;
        }
        // One remove call per element; |= keeps changed true once any removal succeeds.
        for (Object element : collection) {
            changed |= set.remove(element);
        }
        return changed;
    }

    /**
     * Pairs each message class with its encoder object through builder.a, one call per class. The
     * encoder is usually a static a field, or the INSTANCE singleton for E8Encoder, J0Encoder,
     * Y7Encoder and G6Encoder.
     */
    public void configure(U2.a_2 builder) {
        builder.a(Z5.class, R2_2.a);
        builder.a(Q7.class, N4.a);
        builder.a(a6.class, S2_2.a);
        builder.a(e6.class, U2_2.a);
        builder.a(c6.class, T2_2.a);
        builder.a(d6.class, V2_2.a);
        builder.a(r5.class, k2_2.a);
        builder.a(q5.class, j2_2.a);
        builder.a(M5.class, G2_2.a);
        builder.a(E7.class, w4.a);
        builder.a(p5.class, i2_2.a);
        builder.a(o5.class, h2_2.a);
        builder.a(L6.class, F3_2.a);
        builder.a(k8.class, y2_2.a);
        builder.a(I5.class, B2_2.a);
        builder.a(E5.class, x2_2.a);
        builder.a(M6.class, G3_2.a);
        builder.a(EncoderHolder.class, t4.a);
        builder.a(C7.class, u4.a);
        builder.a(y7.class, s4.a);
        builder.a(i6.class, b3_2.a);
        builder.a(j8.class, Q1_2.a);
        builder.a(j6.class, c3_2.a);
        builder.a(U6.class, O3.a);
        builder.a(X6.class, R3_2.a);
        builder.a(W6.class, Q3_2.a);
        builder.a(V6.class, P3_2.a);
        builder.a(h7.class, a4.a);
        builder.a(i7.class, b4.a);
        builder.a(k7.class, d4.a);
        builder.a(j7.class, c4.a);
        builder.a(h6.class, a3_2.a);
        builder.a(l7.class, e4.a);
        builder.a(m7.class, g4.a);
        builder.a(n7.class, h4.a);
        builder.a(o7.class, i4.a);
        builder.a(s7.class, l4.a);
        builder.a(r7.class, m4.a);
        builder.a(g7.class, W3.a);
        builder.a(Q5.class, L2_2.a);
        builder.a(e7.class, Y3.a);
        builder.a(c7.class, X3.a);
        builder.a(f7.class, Z3.a);
        builder.a(D7.class, v4.a);
        builder.a(W7.class, T4.a);
        builder.a(c5.class, V1_2.a);
        builder.a(a5.class, T1_2.a);
        builder.a(Z4.class, S1_2.a);
        builder.a(b5.class, U1_2.a);
        builder.a(e5.class, X1_2.a);
        builder.a(d5.class, W1_2.a);
        builder.a(f5.class, Y1_2.a);
        builder.a(h5.class, Z1_2.a);
        builder.a(i5.class, a2_2.a);
        builder.a(j5.class, c2_2.a);
        builder.a(k5.class, d2_2.a);
        builder.a(U0_2.class, M1_2.a);
        builder.a(W0_2.class, O1_2.a);
        builder.a(V0_2.class, N1_2.a);
        builder.a(O5.class, J2_2.a);
        builder.a(s5.class, l2_2.a);
        builder.a(i0_2.class, Y0.a);
        builder.a(h0_2.class, a1_2.a);
        builder.a(C5.class, v2_2.a);
        builder.a(k0_2.class, b1_2.a);
        builder.a(j0_2.class, c1_2.a);
        builder.a(w0_2.class, n1_2.a);
        builder.a(v0_2.class, o1_2.a);
        builder.a(m0_2.class, d1_2.a);
        builder.a(l0_2.class, e1_2.a);
        builder.a(D0_2.class, t1_2.a);
        builder.a(B0_2.class, u1_2.a);
        builder.a(H0_2.class, x1_2.a);
        builder.a(G0_2.class, y1_2.a);
        builder.a(T0_2.class, K1_2.a);
        builder.a(S0_2.class, L1_2.a);
        builder.a(J0_2.class, J0Encoder.INSTANCE);
        builder.a(I0_2.class, B1_2.a);
        builder.a(L0_2.class, C1_2.a);
        builder.a(K0_2.class, D1_2.a);
        builder.a(e8.class, E8Encoder.INSTANCE);
        builder.a(X7.class, m2_2.a);
        builder.a(b8.class, Z2.a);
        builder.a(a8.class, Y2_2.a);
        builder.a(Y7.class, Y7Encoder.INSTANCE);
        builder.a(d8.class, y4.a);
        builder.a(c8.class, x4.a);
        builder.a(f8.class, A4.a);
        builder.a(Z7.class, H2_2.a);
        builder.a(i8.class, V4.a);
        builder.a(h8.class, W4.a);
        builder.a(g8.class, U4.a);
        builder.a(G7.class, C4.a);
        builder.a(N5.class, I2_2.a);
        builder.a(R5.class, M2_2.a);
        builder.a(Y4.class, R1_2.a);
        builder.a(J5.class, D2_2.a);
        builder.a(P5.class, K2_2.a);
        builder.a(D5.class, w2_2.a);
        builder.a(u5.class, o2_2.a);
        builder.a(v5.class, p2_2.a);
        builder.a(t5.class, n2_2.a);
        builder.a(w5.class, q2_2.a);
        builder.a(g6.class, X2_2.a);
        builder.a(f6.class, W2_2.a);
        builder.a(g0_2.class, X0_2.a);
        builder.a(T7.class, Q4.a);
        builder.a(V7.class, S4.a);
        builder.a(U7.class, R4.a);
        builder.a(X4.class, P1_2.a);
        builder.a(n5.class, g2_2.a);
        builder.a(m5.class, f2_2.a);
        builder.a(l5.class, e2_2.a);
        builder.a(I6.class, B3_2.a);
        builder.a(K6.class, D3_2.a);
        builder.a(J6.class, C3_2.a);
        builder.a(u0_2.class, l1_2.a);
        builder.a(t0_2.class, m1_2.a);
        builder.a(N6.class, H3_2.a);
        builder.a(Q6.class, K3_2.a);
        builder.a(O6.class, I3_2.a);
        builder.a(P6.class, J3_2.a);
        builder.a(y0_2.class, p1_2.a);
        builder.a(x0_2.class, q1_2.a);
        builder.a(L7.class, I4.a);
        builder.a(K7.class, H4.a);
        builder.a(R7.class, O4.a);
        builder.a(S7.class, P4.a);
        builder.a(Y6.class, S3_2.a);
        builder.a(b7.class, V3.a);
        builder.a(Z6.class, T3.a);
        builder.a(a7.class, U3.a);
        builder.a(L5.class, F2_2.a);
        builder.a(F0_2.class, v1_2.a);
        builder.a(E0_2.class, w1_2.a);
        builder.a(K5.class, E2_2.a);
        builder.a(F5.class, A2_2.a);
        builder.a(R6.class, L3_2.a);
        builder.a(T6.class, N3_2.a);
        builder.a(S6.class, M3_2.a);
        builder.a(A0_2.class, r1_2.a);
        builder.a(NullKey.class, s1_2.a);
        builder.a(x6.class, r3_2.a);
        builder.a(y6.class, s3_2.a);
        builder.a(z6.class, t3_2.a);
        builder.a(q0_2.class, h1_2.a);
        builder.a(p0_2.class, i1_2.a);
        builder.a(u6.class, o3_2.a);
        builder.a(v6.class, p3_2.a);
        builder.a(w6.class, q3_2.a);
        builder.a(o0_2.class, f1_2.a);
        builder.a(n0_2.class, g1_2.a);
        builder.a(A6.class, u3_2.a);
        builder.a(B6.class, v3_2.a);
        builder.a(D6.class, w3_2.a);
        builder.a(E6.class, x3_2.a);
        builder.a(s0_2.class, j1_2.a);
        builder.a(r0_2.class, k1_2.a);
        builder.a(I7.class, D4.a);
        builder.a(H7.class, E4.a);
        builder.a(S5.class, N2_2.a);
        builder.a(U5.class, P2_2.a);
        builder.a(T5.class, O2_2.a);
        builder.a(V5.class, Q2_2.a);
        builder.a(t7.class, n4.a);
        builder.a(u7.class, o4.a);
        builder.a(P0_2.class, G1_2.a);
        builder.a(O0_2.class, H1_2.a);
        builder.a(M7.class, J4.a);
        builder.a(p7.class, j4.a);
        builder.a(q7.class, k4.a);
        builder.a(N0_2.class, E1_2.a);
        builder.a(M0_2.class, F1_2.a);
        builder.a(J7.class, F4.a);
        builder.a(t6.class, f3_2.a);
        builder.a(s6.class, n3_2.a);
        builder.a(p6.class, k3_2.a);
        builder.a(o6.class, j3_2.a);
        builder.a(q6.class, l3_2.a);
        builder.a(r6.class, m3_2.a);
        builder.a(n6.class, i3_2.a);
        builder.a(k6.class, e3_2.a);
        builder.a(m6.class, h3_2.a);
        builder.a(l6.class, g3_2.a);
        builder.a(G6.class, G6Encoder.INSTANCE);
        builder.a(EmptyMessage.class, t2_2.a);
        builder.a(F6.class, y3_2.a);
        builder.a(H6.class, A3_2.a);
        builder.a(y5.class, s2.a);
        builder.a(A5.class, u2_2.a);
        builder.a(F7.class, B4.a);
        builder.a(v7.class, p4.a);
        builder.a(P7.class, M4.a);
        builder.a(x7.class, r4.a);
        builder.a(w7.class, q4.a);
        builder.a(N7.class, K4.a);
        builder.a(R0.class, I1_2.a);
        builder.a(Q0_2.class, J1_2.a);
        builder.a(O7.class, L4.a);
        builder.a(x5.class, r2_2.a);
    }

    /**
     * Returns input cast to byte[] whatever kind holds; a non-byte-array input throws
     * ClassCastException, and null passes through as null.
     */
    @Override
    public Object apply(Object input) {
        switch (kind) {
            case 5:
                return (byte[]) input;
            default:
                return (byte[]) input;
        }
    }
}
