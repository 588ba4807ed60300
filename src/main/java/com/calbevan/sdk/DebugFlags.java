/*
 * Holds one compile-time debug constant for the package.
 */
package com.calbevan.sdk;

/**
 * Global debug flag.
 */
public final class DebugFlags {

    public static final boolean DEBUG = true;
}
