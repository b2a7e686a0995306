package com.example.vpnservice.ui

import com.example.vpnservice.domain.ServerMarkers
import com.example.vpnservice.domain.serverMarkersOf

/** A server as the power button shows it: [name] without the marks and group words, and the marks. */
data class ServerLabel(val name: String, val markers: ServerMarkers)

/** The label of a server name (grammar in [com.example.vpnservice.domain.ServerCountry]); null for a blank name. */
fun String.serverLabel(): ServerLabel? {
    val shown = replace(MARKUP, "").trim().replace(Regex("""\s+"""), " ")
    return if (isBlank()) null else ServerLabel(shown.ifEmpty { trim() }, serverMarkersOf(this))
}

// ⭐ and ⚠ (with the emoji variation selector), and the extra groups' @words.
private val MARKUP = Regex("""[\u2B50\u26A0]\uFE0F?|(?<!\S)@\w+""")
