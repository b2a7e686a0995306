/*
 * Holds one finding's text with its dead and foreign flags, all read-only.
 */
package com.example.vpnservice.vpn

private class Finding(val text: String, val dead: Boolean, val foreign: Boolean)
