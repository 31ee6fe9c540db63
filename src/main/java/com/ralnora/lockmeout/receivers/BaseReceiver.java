/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.ralnora.lockmeout.receivers;

public abstract class BaseReceiver {
}
