/*
 * Copies each key and value it receives, both cast to String, into the entries map of the VarStore
 * given at construction, replacing any earlier value for that key.
 */
package com.welralio.secondfrep;

import java.util.function.BiConsumer;

public final class MapPutConsumer implements BiConsumer {
    public final ActivityContext.VarStore target;

    public MapPutConsumer(ActivityContext.VarStore varStore) {
        this.target = varStore;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        String str = (String) obj;
        String str2 = (String) obj2;
        ActivityContext.VarStore store = this.target;
        store.entries.put(str, str2);
    }
}
