/*
 * Null-tolerant equality helper, used for ids that may be null.
 */
package com.elrobex.wardamusic;

final class ObjectUtil {
    private ObjectUtil() {
    }

    // Null-safe equality: two nulls are equal
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
