/*
 * Class with no declared fields, constructors or methods.
 */
package app.codec;

public final class EmptyRecord {}
