/*
 * Copies one parameter per call from the source map into the VarStore's entries. The key names the
 * value to copy. Keys whose value is absent or null are skipped, as are the four reserved "@"
 * names.
 */
package com.welralio.secondfrep;

import java.util.HashMap;
import java.util.function.Consumer;

public final class ParamCopyConsumer implements Consumer {
    public final ActivityContext.VarStore target;
    public final HashMap source;

    public ParamCopyConsumer(ActivityContext.VarStore varStore, HashMap map) {
        this.target = varStore;
        this.source = map;
    }

    @Override
    public final void accept(Object obj) {
        String str = (String) obj;
        ActivityContext.VarStore target = this.target;
        String str2 = (String) source.get(str);
        // An absent key and a key mapped to null are treated the same, and neither is written to
        // target.
        if (str2 == null) {
            return;
        }
        // Built-in "@" variables are not copied
        if (str != null && str.length() > 1 && str.charAt(0) == '@' && (str.equals(String.valueOf('@') + "screen") || str.equals(String.valueOf('@') + "rotation") || str.equals(String.valueOf('@') + "clipboard") || str.equals(String.valueOf('@') + "cpuusage"))) {
            return;
        }
        // Any other key is copied, replacing a prior value; for example, "@screen" returned above
        // while "@screen2" and "screen" reach this line.
        target.entries.put(str, str2);
    }
}
