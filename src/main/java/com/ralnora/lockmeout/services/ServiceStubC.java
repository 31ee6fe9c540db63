/*
 * Declares an empty abstract class that holds no fields or methods.
 */
package com.ralnora.lockmeout.services;

public abstract class ServiceStubC {}
