package com.example.vpnservice.vpn

/**
 * The phase a failed refresh blames.
 */
enum class RefreshStep { Api, Link, Servers, Recovery, Whitelist }
