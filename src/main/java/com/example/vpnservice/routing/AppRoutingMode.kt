/*
 * Routing modes; fromName needs an exact name match, so null, unknown or differently cased values
 * give ALL.
 */
package com.example.vpnservice.routing

enum class AppRoutingMode {
    ALL,
    ALLOW_LIST,
    DISALLOW_LIST;

    companion object {
        fun fromName(value: String?): AppRoutingMode =
            entries.firstOrNull { it.name == value } ?: ALL
    }
}
