package com.weldalia.rpcgatt;

import cloud.elrarex.applibrary.helpers.LogDetails;

/**
 * The caller details BleUtils logs are the app library's LogDetails; this name reaches them.
 */
public class BLELogDetails extends LogDetails {
}
