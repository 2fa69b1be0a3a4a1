/*
 * Class with no members, paired with t2_2.a in CodecUtil.configure.
 */
package app.codec;

public final class EmptyMessage {}
