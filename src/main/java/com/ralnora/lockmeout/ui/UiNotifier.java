/*
 * Declares an abstract class with no members; it defines no behavior.
 */
package com.ralnora.lockmeout.ui;

public abstract class UiNotifier {}
