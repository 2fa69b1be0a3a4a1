/*
 * Stores each accepted key and value in the shared map, replacing any earlier value for that key,
 * and records the key in the set when one is given.
 */
package com.welralio.secondfrep;

import java.util.HashMap;
import java.util.HashSet;
import java.util.function.BiConsumer;

public final class StringMapAccumulator implements BiConsumer {
    public final HashMap values;
    public final HashSet addedKeys;

    public StringMapAccumulator(HashMap hashMap, HashSet hashSet) {
        this.values = hashMap;
        this.addedKeys = hashSet;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        // both arguments are cast to String, so any other type throws ClassCastException.
        String key = (String) obj;
        String value = (String) obj2;
        this.values.put(key, value);
        HashSet hashSet = this.addedKeys;
        if (hashSet != null) {
            hashSet.add(key);
        }
    }
}
