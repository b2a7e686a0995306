package com.example.vpnservice.ui.home

/**
 * Stable identities for the Home tip blocks. A dismissed tip is remembered by these ids, never by
 * ordinal position, so the catalogue can grow without resurrecting or re-hiding tips by accident.
 */
enum class TipId {
    /**
     * Stored ids are the entry names, so renaming an entry loses its dismissal; reordering is
     * harmless.
     */
    ConnectFailed,
    RuDirect,
    AutoSwitch,
    SwitchNext,
    AppRouting,
    TunEngine,
    BlockAds,
    CompactList,
    QuickTile,
    HomeWidget,
    Diagnostics,
    OtherDevices,
    Support,
    Friends,
    Gift,
    ;

    /** Whether the tip is situational, describing a problem at hand. */
    val situational: Boolean get() = this == ConnectFailed

    /** Whether the tip is pinned. */
    val pinned: Boolean get() = this == Gift
}
