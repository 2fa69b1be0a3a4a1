/*
 * Holds one lazily created shared instance; ensureInstance checks and creates it under the class
 * lock, so concurrent first calls build only one.
 */
package app.codec;

public final class SingletonHolder {
    public static SingletonHolder instance;

    public static void ensureInstance() {
        synchronized (SingletonHolder.class) {
            if (instance == null) {
                instance = new SingletonHolder();
            }
        }
    }
}
