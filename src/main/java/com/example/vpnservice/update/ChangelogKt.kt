@file:JvmName("ChangelogKt")

package com.example.vpnservice.update

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * JSON null, objects and arrays give null; numbers and booleans give their text.
 */
internal fun JsonObject.string(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

/**
 * Skips non-primitives, nulls, blanks and the literal "null".
 */
internal fun strings(arr: JsonArray?): List<String> =
    arr?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content?.takeIf { s -> s.isNotBlank() && s != "null" } }
        ?: emptyList()
