package com.example.vpnservice.network

import com.example.vpnservice.presentation.ServerTestInfo
import com.example.vpnservice.presentation.ServerTestStatus
import com.example.vpnservice.ui.platform.elapsedRealtimeMs
import com.example.vpnservice.ui.platform.logInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Решает, что произошло: «интернета нет» или «включен режим белого списка».
 *
 * Когда заблокированы не отдельные сайты, а почти весь интернет, действует операторский
 * список доступных ресурсов — «белый список». Приложение это замечает так: пытается
 * открыть сайты, доступные и при белом списке (max.ru, yandex.ru), и контрольный сайт
 * (wikipedia.org). Открылись первые, но не второй — значит, включён белый список.
 *
 * Обычный интернет при этом не считаем проблемой — это [Verdict.Ok].
 *
 * ## Как проверяем
 *
 * Каждый сайт открываем напрямую, в обход выбранного пользователем сервера.
 *
 * ## Когда запускается проверка
 *
 * Когда не работает хотя бы половина проверенных серверов (и их не меньше [MIN_FAILED]),
 * либо по прямому вызову [check] или [checkNow].
 *
 * [running] не даёт проверке стартовать, пока она уже идёт, и через [Deferred] даёт
 * каждому вызвавшему ответ этой же проверки.
 */
object WhitelistCheck {
    private const val TAG = "WhitelistCheck"

    /** На столько каждый сайт проверяем. */
    private const val TIMEOUT_MS = 6_000L

    /** Сайты, которые открываются и при включённом белом списке. */
    internal val WHITELISTED = listOf("max.ru", "yandex.ru")

    /** Контрольный сайт: при белом списке он не открывается. */
    private const val CONTROL = "wikipedia.org"

    /** Хост нашего API. */
    val OWN_SITE: String = "https://vpn-service.example/api/mobile/v1"
        .substringAfter("://")
        .substringBefore('/')
        .substringBefore(':')

    /**
     * Не привязана к тому, откуда пришла проблема: её сообщают сразу несколько мест,
     * а проверка идёт одна.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _warning = MutableStateFlow<WhitelistWarning?>(null)
    val warning: StateFlow<WhitelistWarning?> = _warning.asStateFlow()

    /** Вердикт последней закончившейся проверки. */
    private val _report = MutableStateFlow<WhitelistReport?>(null)
    val report: StateFlow<WhitelistReport?> = _report.asStateFlow()

    private val _checking = MutableStateFlow(false)
    val checking: StateFlow<Boolean> = _checking.asStateFlow()

    /**
     * Включается вердиктом [Verdict.Whitelist]; выключается вердиктами [Verdict.Ok] и
     * [Verdict.NoInternet], а также сервером, который заработал без белого списка.
     */
    private val _whitelistOn = MutableStateFlow(false)
    val whitelistOn: StateFlow<Boolean> = _whitelistOn.asStateFlow()

    /** Меньше стольких упавших серверов проверку не запускаем. */
    private const val MIN_FAILED = 2

    /** Последний разобранный список результатов: один и тот же список дважды не разбираем. */
    @Volatile
    private var handledTests: List<ServerTestInfo>? = null

    /**
     * Сколько раз серверы подтвердили, что работают. Если за время проверки он изменился,
     * её вердикт уже устарел и предупреждение не трогает.
     */
    @Volatile
    private var serversWorkedCount = 0

    /**
     * Разбирает результаты проверки серверов.
     *
     * Один мёртвый сервер ничего не доказывает. Если же упали хотя бы [MIN_FAILED]
     * и не меньше половины проверенных — запускаем проверку белого списка. Если хоть
     * один сервер заработал — снимаем предупреждение.
     */
    fun onServersTested(
        tests: List<ServerTestInfo>,
        whitelistServer: (Int) -> Boolean = { false },
    ) {
        // This compares by reference, not by contents, so a new list with the same results is
        // handled again.
        if (tests === handledTests) return
        handledTests = tests

        // Skipped servers count toward the total tried, but only Failed counts as failed, so
        // skipped entries lower the failure share.
        val tried = tests.filter {
            it.status == ServerTestStatus.Success ||
                it.status == ServerTestStatus.Failed ||
                it.error == "skipped"
        }
        val failed = tried.count { it.status == ServerTestStatus.Failed }
        // A server that works without the whitelist turns the whitelist mode off.
        val succeededWithoutWhitelist = tests.withIndex().any { (index, result) ->
            result.status == ServerTestStatus.Success && result.proxyLatencyMs != null &&
                !whitelistServer(index)
        }
        if (succeededWithoutWhitelist) {
            _whitelistOn.value = false
        }
        // Doubling avoids integer division. For example, 2 of 4 tried triggers the check, but 2 of
        // 5 does not.
        if (failed >= MIN_FAILED && failed * 2 >= tried.size) {
            logInfo(TAG, "$failed of ${tried.size} servers failed: checking for whitelists")
            _warning.value = WhitelistWarning.Likely
            check()
            // Returning here keeps the warning even if some servers also succeeded in this round.
            return
        }
        if (tried.any { it.status == ServerTestStatus.Success && it.proxyLatencyMs != null }) {
            // Bumping the counter makes a probe already in flight leave the warning alone when it
            // finishes.
            serversWorkedCount++
            _warning.value = null
        }
    }

    /** Запустить проверку, не дожидаясь ответа; если она уже идёт, новую не начинаем. */
    fun check() {
        start()
    }

    /** Проверить и подождать конца. */
    suspend fun checkNow(): WhitelistReport = start().await()

    /** Один запуск на всех. */
    private var running: Deferred<WhitelistReport>? = null

    private fun start(): Deferred<WhitelistReport> {
        val current = running
        // A finished or cancelled Deferred is no longer active, so the next call starts a new
        // check.
        if (current != null && current.isActive) return current
        // Because the scope uses SupervisorJob, a check that throws does not cancel the scope. Its
        // exception surfaces to whoever awaits the Deferred.
        val fresh = scope.async { runCheck() }
        running = fresh
        return fresh
    }

    private suspend fun runCheck(): WhitelistReport {
        _checking.value = true
        try {
            // Servers that start working during the probe make its warning stale.
            val serversAtStart = serversWorkedCount

            val found = probeSites()
            logInfo(TAG, "Whitelist check: $found")
            // The report is published even when the verdict is stale. Only the warning is guarded
            // below.
            _report.value = found

            when (found.verdict) {
                Verdict.Whitelist -> _whitelistOn.value = true
                Verdict.Ok,
                Verdict.NoInternet,
                    -> _whitelistOn.value = false
                Verdict.Unclear -> {}
            }
            // This guard covers only the warning. whitelistOn was already updated above.
            if (serversAtStart == serversWorkedCount) {
                _warning.value = when (found.verdict) {
                    Verdict.Whitelist -> WhitelistWarning.Whitelist
                    Verdict.Ok -> null
                    Verdict.NoInternet -> WhitelistWarning.NoInternet
                    // An unclear result keeps whatever warning is currently shown.
                    Verdict.Unclear -> _warning.value
                }
            }
            return found
        } finally {
            // This runs on failure and cancellation too, so checking never stays true.
            _checking.value = false
        }
    }

    fun dismiss() {
        _warning.value = null
    }

    /** Показать предупреждение заданного вида. */
    fun preview(warning: WhitelistWarning) {
        _warning.value = warning
    }

    /**
     * Проверяем все адреса сразу, а не по очереди.
     *
     * К проверке добавляем [OWN_SITE] — хост нашего API. На вердикт он не влияет,
     * а только попадает в отчёт.
     */
    private suspend fun probeSites(): WhitelistReport = coroutineScope {
        // The order is max.ru, yandex.ru, wikipedia.org, then the API host. OWN_SITE itself
        // becomes "vpn-service.example".
        val hosts = WHITELISTED + CONTROL + OWN_SITE
        val sites = hosts.map { host -> async { probe(host) } }.awaitAll()

        // One whitelisted site opening is enough.
        val whitelisted = sites.any { it.host in WHITELISTED && it.latencyMs != null }
        // CONTROL is always in hosts, so first finds it.
        val control = sites.first { it.host == CONTROL }.latencyMs != null

        val verdict = when {
            // Whitelisted open and control closed means Whitelist. Both closed means NoInternet.
            // Both open means Ok.
            whitelisted && !control -> Verdict.Whitelist
            !whitelisted && !control -> Verdict.NoInternet
            whitelisted && control -> Verdict.Ok
            // Контрольный сайт открылся, а сайты из белого списка — нет
            else -> Verdict.Unclear
        }
        WhitelistReport(sites, verdict)
    }

    internal suspend fun probe(host: String): SiteProbe = withContext(Dispatchers.IO) {
        val started = elapsedRealtimeMs()
        // The latency covers the whole attempt. A site that fails to open within TIMEOUT_MS gets
        // null.
        if (openSiteDirectly(host, TIMEOUT_MS)) {
            SiteProbe(host, elapsedRealtimeMs() - started)
        } else {
            logInfo(TAG, "$host did not open")
            SiteProbe(host, latencyMs = null)
        }
    }
}
