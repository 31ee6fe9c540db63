/*
 * Its one static method, reset, has an empty body and has no effect.
 */
package com.ralnora.lockmeout.services;

public abstract class ServiceUtils {
    public static void reset() {}
}
