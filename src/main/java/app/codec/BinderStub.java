/*
 * Abstract base that adds the DirectoryRef interface and sets DEFAULT_VALUE to zero in a static
 * initializer.
 */
package app.codec;

public abstract class BinderStub extends U1.a_2 implements DirectoryRef {

    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }
}
