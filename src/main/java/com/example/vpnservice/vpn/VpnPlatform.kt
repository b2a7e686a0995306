package com.example.vpnservice.vpn

import com.example.vpnservice.domain.ProxyConnectionTester
import com.example.vpnservice.domain.monitor.AutoSwitchCoordinator
import com.example.vpnservice.presentation.SubscriptionViewModel
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.StateFlow

/**
 * Платформенный контракт туннеля; текущая реализация хранится в [current].
 */
interface VpnPlatform {

    /** Тестер прокси-соединения, если платформа его даёт. */
    val proxyTester: ProxyConnectionTester?

    /** Текущий шаг подключения. */
    val connectStep: StateFlow<RefreshStep?>

    /** Подготовка к подключению, при наличии — с предпочтительным ключом. */
    suspend fun prepareConnect(viewModel: SubscriptionViewModel, preferredKey: String?): ConnectOutcome

    /** Нужно ли запрашивать системное разрешение на VPN. */
    fun vpnPermissionNeeded(): Boolean

    fun disconnectIfActive()

    fun forgetAccountHistory()

    fun appConnectStarted()

    fun registerApp(
        preparing: (() -> Boolean)?,
        abandoned: Boolean = false,
    )

    /** Поступил ли запрос на подключение, ещё не обработанный приложением. */
    val connectRequested: StateFlow<Boolean>

    fun consumeConnectRequest()

    fun reportDeviceOnce()

    /**
     * Two levels of absence: no Deferred may be returned, and a returned Deferred may complete
     * with null.
     */
    fun switchToNextServer(): Deferred<AutoSwitchCoordinator.NextServer?>?

    fun runSpeedTest(): SpeedTestRequest

    /** По умолчанию немедленная проверка недоступна. */
    val canProbeNow: Boolean
        get() = false

    /**
     * Default pairs with canProbeNow being false: nothing is probed and false is returned.
     */
    fun probeNow(): Boolean = false

    /** Завершается ли туннель вместе с приложением. */
    val tunnelDiesWithApp: Boolean

    fun forceCloseApp()

    companion object {
        // Must be assigned before first read; reading a lateinit property earlier throws
        // UninitializedPropertyAccessException.
        lateinit var current: VpnPlatform
    }
}
