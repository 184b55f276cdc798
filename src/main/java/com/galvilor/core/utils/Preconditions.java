/*
 * Static checks that throw a message-less NullPointerException or IllegalArgumentException when a
 * reference is null or a condition is false.
 */
package com.galvilor.core.utils;

public final class Preconditions {

    public static void checkNotNull(Object reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }
}
