package com.zalsalio.internal

import android.os.Bundle

/** Returns the value stored under [key], probing each supported type in
 * turn and stopping at the first match. Arrays become lists (float and
 * short elements widened), a char array becomes a String and a float
 * becomes a Double. Returns null when the key is absent or no probe matches.
 */
internal fun Bundle.getExtraValue(key: String): Any? {
    // Without this check, a present key holding a null value and an absent key would both reach
    // the probes; both return null here.
    if (!containsKey(key)) return null

    getString(key)?.let { return it }
    getCharSequence(key)?.let { return it.toString() }
    try {
        // Some framework versions throw here when the value has another type, instead of returning
        // null.
        getBundle(key)?.let { return it }
    } catch (e: ClassCastException) {
        // Not a Bundle; keep probing.
    }
    // One shared catch means a throwing probe skips all remaining array probes and goes to the
    // primitive checks.
    try {
        getStringArrayList(key)?.let { return it }
        getIntegerArrayList(key)?.let { return it }
        getStringArray(key)?.let { return it.toList() }
        getCharSequenceArray(key)?.let { return it.map { item -> item?.toString() } }
        getIntArray(key)?.let { return it.toList() }
        getLongArray(key)?.let { return it.toList() }
        getDoubleArray(key)?.let { return it.toList() }
        getFloatArray(key)?.let { return it.map { float -> float.toDouble() } }
        getBooleanArray(key)?.let { return it.toList() }
        getByteArray(key)?.let { return it }
        getShortArray(key)?.let { return it.map { short -> short.toInt() } }
        getCharArray(key)?.let { return String(it) }
    } catch (e: ClassCastException) {
        // Not a collection of that type; keep probing.
    }
    // A primitive of the probed type is present only when two different
    // defaults yield the same value.
    getBoolean(key, true).let { if (it == getBoolean(key, false)) return it }
    // An absent or mismatched key returns whichever default is passed, so the two calls disagree;
    // a stored Int returns the same value both times. E.g. a stored 5 gives 5 and 5, while a
    // missing key gives 0 and 1.
    getInt(key, 0).let { if (it == getInt(key, 1)) return it }
    getLong(key, 0L).let { if (it == getLong(key, 1L)) return it }
    getDouble(key, 0.0).let { if (it == getDouble(key, 1.0)) return it }
    // Float is widened to Double to match the float array case above.
    getFloat(key, 0f).let { if (it == getFloat(key, 1f)) return it.toDouble() }
    // No typed probe matched.
    return null
}
