/*
 * Names the three results a speed-test request can return.
 */
package com.example.vpnservice.vpn

enum class SpeedTestRequest { Started, Busy, NotRunning }
