/*
 * Declares an empty, final class with no fields, methods or state.
 */
package com.weldalia.rpcgatt;

public final class BleUtils$$ExternalSyntheticBackport0 {

}
