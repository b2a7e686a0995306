package com.example.vpnservice.vpn

/**
 * Полный набор действий управления VPN, отдаваемый UI-слою. Состояние здесь не хранится —
 * только колбэки + снэпшот, по которому UI решает, какое из действий вызвать и как его обозначить.
 */
data class VpnConnectActions(
    /** Текущее состояние туннеля. */
    val vpnState: VpnConnectionState,

    /** Можно ли сейчас запрашивать подключение. */
    val canConnect: Boolean,

    /** Есть ли активный VPN, который можно отключить. */
    val canDisconnect: Boolean,

    /** Запустить подключение. */
    val connect: () -> Unit,

    /** Подключиться к конкретному серверу по индексу. */
    val connectTo: (Int) -> Unit,

    /** Отключить VPN. */
    val disconnect: () -> Unit,

    /** Переподключиться, если VPN активен. */
    val reconnectIfVpnActive: (Int, Int) -> Unit,

    /** Переприменить настройки. */
    val reapplySettings: () -> Unit,

    /** Перезапустить туннель. */
    val restartTunnel: () -> Unit,
)
