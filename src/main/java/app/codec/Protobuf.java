/*
 * Annotation with no elements; ProtobufDataEncoder uses its Class as the key under which a field
 * descriptor holds the ProtobufConfig field number.
 */
package app.codec;

public @interface Protobuf {}
