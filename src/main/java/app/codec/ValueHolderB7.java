/*
 * Final class with no fields that overrides both equals and hashCode from Object.
 */
package app.codec;

public final class ValueHolderB7 {

    @Override
    public final boolean equals(Object other) {
        throw null;
    }

    @Override
    public final int hashCode() {
        throw null;
    }
}
