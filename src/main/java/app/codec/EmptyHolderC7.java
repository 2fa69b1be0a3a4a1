/*
 * Final class with no fields or methods beyond the implicit constructor.
 */
package app.codec;

public final class EmptyHolderC7 {}
