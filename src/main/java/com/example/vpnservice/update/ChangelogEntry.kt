/*
 * Holds one changelog release: version, optional date and its change lines.
 */
package com.example.vpnservice.update

data class ChangelogEntry(val version: String, val date: String?, val changes: List<String>)
