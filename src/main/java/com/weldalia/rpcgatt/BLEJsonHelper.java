package com.weldalia.rpcgatt;

import cloud.elrarex.applibrary.helpers.JsonHelper;

/**
 * The JSON helpers the Bluetooth classes call (nonNull, addToJson, buildGenericJsonObject, stringToJsonObject,
 * logJson, merge) are the app library's JsonHelper; this name reaches them.
 */
public class BLEJsonHelper extends JsonHelper {
}
