// Stand-in for the Bamboo host: casts that give null for another type.
package com.atlassian.bamboo.util;

public final class Narrow {
    private Narrow() {
    }

    public static <T> T reinterpret(Object object, Class<T> type) {
        return type.isInstance(object) ? type.cast(object) : null;
    }
}
