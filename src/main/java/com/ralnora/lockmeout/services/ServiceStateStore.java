/*
 * An abstract class with no members, so it stores no state.
 */
package com.ralnora.lockmeout.services;

public abstract class ServiceStateStore {}
