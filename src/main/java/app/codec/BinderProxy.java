/*
 * Final subclass passing an IBinder, a string and an int straight to its superclass constructor.
 */
package app.codec;

import android.os.IBinder;

public final class BinderProxy extends V1.a_2 {

    public BinderProxy(IBinder iBinder, String str, int i) {
        super(iBinder, str, i);
    }
}
