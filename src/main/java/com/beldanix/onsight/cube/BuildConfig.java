package com.beldanix.onsight.cube;

/**
 * Build flags of the Cube package. Release builds send Peripheral's verbose lines to the core's
 * log instead of logcat.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
