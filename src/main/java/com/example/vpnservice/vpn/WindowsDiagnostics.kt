/*
 * Runs a fixed series of Windows connection checks and publishes their progress as an immutable
 * State through a StateFlow. start and the four fix entry points each launch one coroutine on a
 * shared IO scope, and each refuses to start while the previous job is still active. Fix actions
 * first write an outcome message and then call run again, so the refreshed step details carry that
 * message. run resets every step to Pending, marks each step Running before checking it and then
 * replaces it with a final status, detail and optional action. Advice strings are collected along
 * the way, and later steps reuse earlier results: core availability, network, internet
 * reachability, server time and the firewall report.
 */
package com.example.vpnservice.vpn

import com.example.vpnservice.data.ApiDomains
import com.example.vpnservice.ui.platform.logInfo
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Пошаговая диагностика подключения на Windows: ядро, сеть, интернет без VPN,
 * часы, брандмауэр, антивирусы, сервер, порт, системный прокси, другие VPN,
 * zapret/GoodbyeDPI, режим TUN и сам VPN. По каждому шагу — итог и советы.
 */
object WindowsDiagnostics {

    /**
     * Pending is what run gives every step at its start, and Running is set just before a step is
     * checked. Skipped marks a step whose prerequisite was missing, such as the core, the network,
     * a server date or a connection.
     */
    enum class Status { Pending, Running, Ok, Warning, Failed, Skipped }

    /** Что приложение умеет исправлять само. Остальное — просто совет. */
    enum class Action {
        /**
         * Offered on the firewall step when rules block outbound traffic or deny inbound
         * connections; the work itself is done by fixFirewall and fixAndSay.
         */
        FixFirewall,
        /**
         * Offered on the DPI step only when at least one reported tool is running.
         */
        StopDpi,
        /**
         * Offered by checkSystemProxy whenever it produces at least one finding, whether that
         * finding is dead or only a warning.
         */
        ResetProxy,
        /** Переключение движка TUN на второй. */
        SwitchTunEngine,
    }

    /**
     * One row per Step. set builds a fresh Item each time instead of copying the old one, so any
     * field not passed again goes back to its default, null.
     */
    data class Item(
        val step: Step,
        val status: Status = Status.Pending,
        /** Что видит пользователь, простыми словами. */
        val detail: String? = null,
        val action: Action? = null,
        /** Надпись на кнопке исправления. */
        val actionLabel: String? = null,
    )

    /**
     * Outcome strings outlive a run: a fix writes one, the run that follows appends it to the
     * matching step's detail, and only start clears them. The fixing flag is shared by the
     * firewall fix, the proxy reset and the engine switch.
     */
    data class State(
        val items: List<Item> = emptyList(),
        val running: Boolean = false,
        val finished: Boolean = false,
        /** Итоговые советы — что сделать, чтобы заработало. */
        val advice: List<String> = emptyList(),
        val fixing: Boolean = false,
        /** Исход автоматического исправления, как его увидит пользователь. */
        val fixOutcome: String? = null,
        val stoppingDpi: Boolean = false,
        val dpiOutcome: String? = null,
        val proxyOutcome: String? = null,
        val engineOutcome: String? = null,
    )

    /**
     * run builds the item list from Step.entries, so declaration order is both the display order
     * and the order in which run checks the steps.
     */
    enum class Step(val title: String) {
        /**
         * Core comes first because the network, internet, DPI and clock steps all depend on the
         * core answering.
         */
        Core("Ядро SpeedFix"),
        Network("Сеть"),
        Internet("Интернет без VPN"),
        Clock("Время на компьютере"),
        Firewall("Брандмауэр Windows"),
        Security("Антивирусы и другие брандмауэры"),
        Cabinet("Сервер SpeedFix"),
        Port("Порт прокси"),
        SystemProxy("Системный прокси Windows"),
        Others("Другие VPN"),
        Dpi("zapret и GoodbyeDPI"),
        Tun("Режим TUN"),
        Vpn("Подключение через VPN"),
    }

    /**
     * All writes go through update, which rebuilds State by copy. That keeps each change to items
     * or outcome fields consistent even while the parallel firewall read is in flight.
     */
    internal val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * SupervisorJob keeps one failing job from cancelling the scope, so later launches still work.
     * The IO dispatcher is used because the steps block on sockets, child processes and HTTP
     * calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Last launched job. Every public entry point checks isActive on it, so a new request made
     * while one runs is dropped, not queued.
     */
    private var job: Job? = null

    /**
     * Tried one after another through the core; an answer from any one of them is enough for the
     * internet step.
     */
    private val PROBE_URLS = listOf("https://www.gstatic.com/generate_204", "https://ya.ru/")
    private const val VPN_CHECK_URL = "https://www.gstatic.com/generate_204"
    private const val CABINET_URL = "https://cabinet.example/"
    /**
     * Shared by the core probes, the VPN measurement through the local port, and the callTimeout
     * of the direct HTTP check in reach.
     */
    private const val PROBE_TIMEOUT_MS = 8_000L
    /**
     * Compared against the absolute clock offset: 45 000 ms gives a Warning, and 150 000 ms goes
     * past CLOCK_FAIL_MS and gives Failed.
     */
    private const val CLOCK_WARN_MS = 30_000L
    private const val CLOCK_FAIL_MS = 120_000L

    /** Адреса, которые получает адаптер TUN самого SpeedFix. */
    private val TUN_ADDRESSES = setOf("172.19.0.1", "172.19.0.5")

    /** Приметы адаптеров чужих VPN в их названиях. */
    private val VPN_ADAPTERS = Regex(
        "TAP-|WireGuard|Wintun|OpenVPN|Hamachi|ZeroTier|Tailscale|Outline|sing-box|Clash|Hiddify|v2ray|Xray|AmneziaWG|Proton|NordLynx|Radmin VPN|TUN",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Clears all four outcome strings so a fresh check does not show the results of earlier fixes.
     * When fixFirewall is true, step 5 may repair the rules during the run.
     */
    fun start(fixFirewall: Boolean = false) {
        // A running diagnostic or fix makes this call return without doing anything.
        if (job?.isActive == true) return
        _state.update { it.copy(fixOutcome = null, dpiOutcome = null, proxyOutcome = null, engineOutcome = null) }
        job = scope.launch { run(fixFirewall) }
    }

    /**
     * Runs only the firewall repair without re-checking. The outcome stays in fixOutcome until the
     * next start clears it.
     */
    fun fixFirewall() {
        // Also checks the fixing flag, so a firewall fix cannot overlap a fix still marked as in
        // progress.
        if (job?.isActive == true || _state.value.fixing) return
        job = scope.launch { fixAndSay() }
    }

    /** Останавливает zapret и GoodbyeDPI и проверяет всё заново. */
    fun stopDpi() {
        // Guarded by its own stoppingDpi flag, not by fixing, so the UI can show progress for this
        // button separately.
        if (job?.isActive == true || _state.value.stoppingDpi) return
        job = scope.launch {
            _state.update { it.copy(stoppingDpi = true, dpiOutcome = null) }
            // Each finding reports whether its tool was stopped and whether it was disabled from
            // starting again.
            val findings = WindowsCore.stopDpiTools()
            _state.update {
                it.copy(
                    stoppingDpi = false,
                    dpiOutcome = when {
                        // An empty result is treated as success: nothing was left running to stop.
                        findings.isEmpty() -> "Запущенных программ не осталось."
                        // A finding counts as handled if it was either stopped or disabled; one
                        // finding that is neither gives the "not everything" message.
                        findings.all { item -> item.stopped || item.disabled } ->
                            "Всё остановлено и отключено от запуска, проверяем ещё раз."
                        else -> "Не всё удалось остановить. " +
                            "Закройте оставшиеся программы и нажмите ещё раз."
                    },
                )
            }
            // Проверяем заново, не сбрасывая только что записанный исход.
            run(false)
        }
    }

    /** Снимает системный прокси Windows и проверяет всё заново. */
    fun resetProxy() {
        // Unlike fixFirewall and stopDpi, only the job is checked here, not the fixing flag.
        if (job?.isActive == true) return
        job = scope.launch {
            _state.update { it.copy(fixing = true, proxyOutcome = null) }
            // The when below covers all four RegistryOutcome values; NeedsAdmin and Declined share
            // one message.
            val outcome = WindowsProxySettings.reset()
            _state.update {
                it.copy(
                    fixing = false,
                    proxyOutcome = when (outcome) {
                        RegistryOutcome.Reset ->
                            "Системный прокси удалён. Сайты снова выходят в интернет напрямую."
                        RegistryOutcome.Pointless ->
                            "Системный прокси даже не был включён."
                        RegistryOutcome.NeedsAdmin, RegistryOutcome.Declined ->
                            "Windows не дала прав администратора: прокси не изменён."
                    },
                )
            }
            // checkSystemProxy reads proxyOutcome during this run and appends it to the system
            // proxy step's detail.
            run(false)
        }
    }

    /** Переключает движок TUN, переподключается и проверяет всё заново. */
    fun switchTunEngine() {
        if (job?.isActive == true) return
        job = scope.launch {
            _state.update { it.copy(fixing = true, engineOutcome = null) }
            // Suspends until the engine switch and reconnect finish; the TunPath result alone
            // picks the message.
            val path = WindowsConnection.switchEngineAndReconnect()
            _state.update {
                it.copy(
                    fixing = false,
                    engineOutcome = when (path) {
                        TunPath.SwitchedAndConnected ->
                            "Подключились на втором движке."
                        TunPath.Connected ->
                            "Переключили, но подключиться всё равно не получилось."
                        TunPath.UacRefused ->
                            "Windows не дала права администратора: запустить этот движок она отсюда не позволила."
                        TunPath.Unavailable ->
                            "Второй движок не запустился."
                        TunPath.Nothing ->
                            "Движок TUN не выбран."
                    },
                )
            }
            // The re-check runs with the new engine setting, and the TUN post-processing at the
            // end of run appends engineOutcome.
            run(false)
        }
    }

    /**
     * Has no guard of its own. It is called from fixFirewall and also inline from run, so callers
     * must make sure no other firewall fix is running. fixing is true only while
     * WindowsFirewall.fix runs.
     */
    internal suspend fun fixAndSay() {
        _state.update { it.copy(fixing = true, fixOutcome = null) }
        val result = WindowsFirewall.fix()
        _state.update {
            it.copy(
                fixing = false,
                fixOutcome = when (result) {
                    WindowsFirewall.FixResult.Fixed ->
                        "Правила SpeedFix добавлены в брандмауэр."
                    WindowsFirewall.FixResult.Declined ->
                        "Windows не дала прав администратора: правила не изменены."
                    WindowsFirewall.FixResult.Failed ->
                        "Не удалось изменить правила брандмауэра."
                },
            )
        }
    }

    /**
     * Steps run one after another in the caller's coroutine. Only the firewall rule read is
     * started in parallel at the beginning and awaited at step 5.
     */
    internal suspend fun run(fixFirewall: Boolean) {
        // Replaces only the item whose step matches and leaves all others as they are. It has an
        // effect only after the item list is rebuilt below.
        fun set(step: Step, status: Status, detail: String?, action: Action? = null, actionLabel: String? = null) {
            _state.update { st ->
                st.copy(items = st.items.map { if (it.step == step) Item(step, status, detail, action, actionLabel) else it })
            }
        }

        fun running(step: Step) = set(step, Status.Running, null)

        // Mode, connection state and port are read once. Every later step uses these snapshots
        // even if the settings or the connection change during the run.
        val mode = WindowsSettings.mode.value
        val connected = VpnStatusRepository.state.value == VpnConnectionState.Connected
        val port = WindowsSettings.proxyPort.value

        // Resets all items to Pending and clears advice, but keeps the outcome strings so a
        // re-check after a fix can show them.
        _state.update { it.copy(items = Step.entries.map { step -> Item(step) }, running = true, finished = false, advice = emptyList()) }

        val advice = mutableListOf<String>()

        // Правила брандмауэра читаются параллельно с остальными шагами.
        val firewallReport = scope.async { runCatching { WindowsFirewall.check() }.getOrNull() }

        // 1. Само ядро. Без него большинство шагов ниже пропускается.
        running(Step.Core)
        // Resolved once and reused later: the TUN step looks for its engine files in this file's
        // parent directory.
        val core = WindowsCore.executable
        // Short-circuits, so the core is asked to answer only when its file exists.
        val coreRuns = core.isFile && WindowsCore.answers()
        when {
            !core.isFile -> {
                set(
                    Step.Core, Status.Failed,
                    "Не найден файл ${core.name} — его мог удалить антивирус.",
                )
                advice += "Переустановите SpeedFix и добавьте папку ${core.parentFile?.absolutePath} " +
                    "в исключения антивируса."
            }
            !coreRuns -> {
                set(
                    Step.Core, Status.Failed,
                    "Ядро не запускается — его может блокировать антивирус.",
                )
                advice += "Добавьте SpeedFix в исключения антивируса и перезапустите приложение."
            }
            else -> set(Step.Core, Status.Ok, "Запускается и отвечает.")
        }

        // 2. Подключение к сети.
        running(Step.Network)
        // null covers two cases: the core is not running, or it found no connected adapter. The
        // when checks coreRuns first to tell them apart.
        val network = if (coreRuns) WindowsCore.network() else null
        when {
            !coreRuns -> set(Step.Network, Status.Skipped, "Нужно ядро.")
            network == null -> {
                set(
                    Step.Network, Status.Failed,
                    "Нет подключения к сети: ни один адаптер не подключён к роутеру или модему.",
                )
                advice += "Подключите компьютер к Wi-Fi или кабелю."
            }
            else -> set(Step.Network, Status.Ok, "${network.iface} (${kindTitle(network.kind)}).")
        }

        // 3. Работает ли интернет без VPN — запросы делает ядро.
        running(Step.Internet)
        // 0 means no server date has been seen yet, and the clock step is then skipped.
        var probeDate = 0L
        var probeTakenAt = 0L
        var internetOk = false
        if (coreRuns && network != null) {
            // Несколько сайтов: достаточно ответа хотя бы одного.
            val probes = PROBE_URLS.map { url ->
                val takenAt = System.currentTimeMillis()
                val probe = WindowsCore.probe(url, PROBE_TIMEOUT_MS)
                // Only the first answered probe that carries a date is used. For example, takenAt
                // 10 000 and totalMs 400 give probeTakenAt 10 200; a negative totalMs is clamped
                // to 0.
                if (probe?.answered == true && probe.dateMs > 0 && probeDate == 0L) {
                    probeDate = probe.dateMs
                    // Середина запроса — примерно тогда сервер и поставил дату ответа.
                    probeTakenAt = takenAt + probe.totalMs.coerceAtLeast(0) / 2
                }
                url to probe
            }
            // A null probe, or one that did not answer, is dropped here.
            val answered = probes.mapNotNull { (_, probe) -> probe?.takeIf { it.answered } }
            internetOk = answered.isNotEmpty()
            if (internetOk) {
                // The fastest answer by totalMs fills the detail.
                val best = answered.minBy { it.totalMs }
                // A negative dnsMs means no DNS timing, so the DNS part is left out of the text.
                val dnsPart = if (best.dnsMs >= 0) "DNS ${best.dnsMs} мс, " else ""
                set(
                    Step.Internet, Status.Ok,
                    "Работает: ${dnsPart}соединение ${best.connectMs} мс, ответ за ${best.totalMs} мс.",
                )
            } else {
                // Null probes are skipped, so the stage of the first non-null probe chooses the
                // message; if the first URL gave null and the second failed at "tls", the TLS
                // message is shown.
                val failed = probes.mapNotNull { it.second }
                when (failed.map { it.stage }.firstOrNull()) {
                    "dns" -> {
                        set(
                            Step.Internet, Status.Failed,
                            "Сайты не находятся по имени: DNS-серверы сети не отвечают.",
                        )
                        advice += "Перезагрузите роутер или укажите DNS 1.1.1.1 и 8.8.8.8 " +
                            "в свойствах сетевого адаптера."
                    }
                    "tls" -> {
                        set(
                            Step.Internet, Status.Failed,
                            "Соединение есть, но защищённое (HTTPS) обрывается — " +
                                "его перехватывает антивирус или сеть.",
                        )
                        advice += "Отключите в антивирусе проверку HTTPS (защищённых соединений) " +
                            "или добавьте SpeedFix в исключения."
                    }
                    else -> {
                        // Taken from the same first non-null probe and may itself be null, in
                        // which case no parenthesis is added.
                        val error = failed.firstOrNull()?.error
                        set(
                            Step.Internet, Status.Failed,
                            "Сайты не открываются даже без VPN" +
                                (if (error != null) " ($error)" else "") + ".",
                        )
                        advice += "Проверьте интернет без SpeedFix: если не работает и так — " +
                            "дело в сети или провайдере."
                    }
                }
            }
        } else {
            set(
                Step.Internet, Status.Skipped,
                if (!coreRuns) "Нужно ядро." else "Нет сети.",
            )
        }

        // 4. Точное ли время: при сильно сбитых часах серверы отклоняют подключение.
        running(Step.Clock)
        // Skipped whenever no answered probe carried a date, even if the internet step passed.
        if (probeDate == 0L) {
            set(Step.Clock, Status.Skipped, "Нужен интернет.")
        } else {
            // A positive offset means the local clock is ahead. For example, probeTakenAt 1 000
            // 000 and probeDate 940 000 give 60 000 ms, which is a Warning described as one minute
            // ahead.
            val offsetMs = probeTakenAt - probeDate
            val describedOffset = describeOffset(offsetMs)
            when {
                abs(offsetMs) > CLOCK_FAIL_MS -> {
                    set(
                        Step.Clock, Status.Failed,
                        "Часы $describedOffset — серверы отклоняют такое подключение.",
                    )
                    advice += "Включите в Windows «Установить время автоматически» " +
                        "(Параметры → Время и язык) и нажмите «Синхронизировать»."
                }
                abs(offsetMs) > CLOCK_WARN_MS -> {
                    set(
                        Step.Clock, Status.Warning,
                        "Часы $describedOffset. Лучше включить автоматическую установку времени.",
                    )
                }
                else -> set(Step.Clock, Status.Ok, "Точное.")
            }
        }

        // 5. Брандмауэр Windows; по запросу сразу исправляем и перечитываем правила.
        running(Step.Firewall)
        // Waits here if the parallel read is still running.
        var report = firewallReport.await()
        // Auto-repair needs all five conditions: a readable report, a request to fix, at least one
        // blocking entry, an enabled firewall, and WindowsFirewall.installed returning true.
        if (report != null && fixFirewall && report.blocking.isNotEmpty() &&
            report.enabled && WindowsFirewall.installed()
        ) {
            set(
                Step.Firewall, Status.Running,
                "Брандмауэр блокирует SpeedFix — исправляем (Windows попросит права администратора)…",
            )
            // Runs inline in this coroutine, so fixOutcome is set before it is read just below.
            fixAndSay()
            // If the re-read fails, the old report is kept, and the step still shows the blocking
            // it found first.
            report = runCatching { WindowsFirewall.check() }.getOrNull() ?: report
        }
        // The leading space lets the outcome be appended straight after each detail sentence.
        val fixOutcome = _state.value.fixOutcome?.let { " $it" } ?: ""
        // Branch order matters: a disabled firewall is reported as Ok even if its rules would
        // block, and outbound blocking wins over the inbound-only warning.
        when {
            report == null -> set(Step.Firewall, Status.Skipped, "Не удалось прочитать правила.")
            !report.enabled -> set(Step.Firewall, Status.Ok, "Выключен.")
            report.blocking.isNotEmpty() -> {
                val names = report.blocking.joinToString(" и ") { it.label }
                // Separates an explicit outbound deny rule from a default-deny policy that lacks
                // an allow rule, and the detail text changes to match.
                val blockedOut = report.blocking.any { it.blockedOut }
                val detail = if (blockedOut) {
                    "правило запрещает ${names} выход в интернет"
                } else {
                    "исходящие соединения запрещены по умолчанию (" +
                        "${report.outboundBlockedIn.joinToString()}), а разрешения для $names нет"
                }
                set(
                    Step.Firewall, Status.Failed,
                    "Брандмауэр блокирует SpeedFix: $detail.$fixOutcome",
                    Action.FixFirewall,
                )
                advice += "Нажмите «Исправить» у брандмауэра: SpeedFix добавит свои разрешающие " +
                    "правила (нужны права администратора)."
            }
            // Only inbound is denied, so the step is a Warning with the fix button and adds no
            // advice.
            report.programs.any { it.blockedIn } -> {
                // Запрет входящих подключению не мешает — только предупреждаем.
                set(
                    Step.Firewall, Status.Warning,
                    "Входящие соединения SpeedFix запрещены. Подключению это не мешает, " +
                        "но правило можно заменить разрешающим.$fixOutcome",
                    Action.FixFirewall,
                )
            }
            report.outboundBlockedIn.isNotEmpty() -> set(
                Step.Firewall, Status.Ok,
                "Исходящие запрещены по умолчанию, но SpeedFix разрешён.$fixOutcome",
            )
            else -> set(Step.Firewall, Status.Ok, "Не мешает.$fixOutcome")
        }

        // 6. Другие защиты, которые умеют резать новые программы.
        running(Step.Security)
        // Comes from the same firewall report, so a null report is treated as having no other
        // active products.
        val products = report?.products?.filter { it.on } ?: emptyList()
        when {
            products.isEmpty() -> set(
                Step.Security, Status.Ok,
                "Только Защитник Windows.",
            )
            else -> {
                val names = products.joinToString { it.name }
                // Installed products are blamed only when the core or the internet check failed;
                // otherwise they are listed with Ok.
                val risky = !internetOk || !coreRuns
                set(
                    Step.Security, if (risky) Status.Warning else Status.Ok,
                    "Установлено: $names." + if (risky) " Они могут блокировать SpeedFix." else "",
                )
                if (risky) {
                    advice += "Добавьте SpeedFix (папку программы) в исключения: $names."
                }
            }
        }

        // 7. Доступен ли сервер SpeedFix из самого приложения, мимо прокси.
        running(Step.Cabinet)
        // Checks straight from the app's own process through reach, so it bypasses proxies;
        // ApiDomains.rewrite may swap the host for the domain currently in use.
        val cabinet = reach(ApiDomains.rewrite(CABINET_URL))
        when {
            cabinet != null -> {
                val current = ApiDomains.current
                // When ApiDomains.current is not the primary host, the detail notes that a
                // fallback domain is being used.
                val blocked = if (current != "cabinet.example") {
                    " Адрес cabinet.example заблокирован, используется резервный: $current."
                } else {
                    ""
                }
                set(Step.Cabinet, Status.Ok, "Доступен из приложения (${cabinet} мс).$blocked")
            }
            // The core reached the internet but the app did not, which points at something
            // specific to the app process.
            internetOk -> {
                set(
                    Step.Cabinet, Status.Failed,
                    "Ядро выходит в интернет, а приложение — нет: его блокирует брандмауэр " +
                        "или антивирус, либо сайт SpeedFix недоступен в вашей сети.",
                )
                advice += "Разрешите SpeedFix.exe в брандмауэре и антивирусе. Если не помогло — " +
                    "подключитесь: приложение обновит данные через сервер."
            }
            else -> set(Step.Cabinet, Status.Failed, "Недоступен: нет интернета.")
        }

        // 8. Локальный порт прокси: при подключении он должен отвечать, без него — быть свободным.
        running(Step.Port)
        // Connected cases come first, so portFree is tried only while disconnected, when our own
        // listener should not be holding the port.
        when {
            connected && listens(port) ->
                set(Step.Port, Status.Ok, "SpeedFix принимает соединения на 127.0.0.1:$port.")
            connected -> {
                set(
                    Step.Port, Status.Failed,
                    "Подключено, но 127.0.0.1:$port не отвечает.",
                )
                advice += "Переподключитесь; если не поможет — смените «Порт прокси» в настройках."
            }
            // portFree briefly binds the loopback port and releases it; any bind failure counts as
            // taken.
            portFree(port) ->
                set(Step.Port, Status.Ok, "$port свободен.")
            else -> {
                // Looked up through netstat only when the port is taken; null gives the generic
                // "another program" wording.
                val holder = portHolder(port)
                val who = if (holder != null) " программой $holder" else " другой программой"
                set(
                    Step.Port, Status.Failed,
                    "Порт $port занят$who: SpeedFix не сможет подключиться.",
                )
                // The suggested port is the current one plus one, for example 2080 becomes 2081;
                // whether that port is free is not checked.
                advice += "Смените «Порт прокси» в настройках (например, на ${port + 1})" +
                    (if (holder != null) " или закройте $holder." else ".")
            }
        }

        // 9. Системный прокси Windows: оставленный или мёртвый адрес ломает выход в интернет.
        running(Step.SystemProxy)
        // oursRunning is true only when connected in SystemProxy mode, and only then does a proxy
        // that is ours count as fine. The callback adds the button label only when an action is
        // given.
        checkSystemProxy(connected && mode == WindowsConnectionMode.SystemProxy, advice) { status, detail, action ->
            set(
                Step.SystemProxy, status, detail,
                action, actionLabel = if (action != null) "Сбросить прокси" else null,
            )
        }

        // 10. Чужие VPN-тоннели.
        running(Step.Others)
        // Returns an empty list if enumerating the adapters fails, which reads as "not
        // interfering".
        val others = otherTunnels()
        when {
            others.isEmpty() -> set(Step.Others, Status.Ok, "Не мешают.")
            else -> {
                set(
                    Step.Others, Status.Warning,
                    "Включены другие VPN: ${others.joinToString()}.",
                )
                advice += "Отключите другие VPN (${others.joinToString()}) — " +
                    "с ними SpeedFix может не работать."
            }
        }

        // 11. zapret, GoodbyeDPI и драйвер WinDivert.
        running(Step.Dpi)
        // null only when the core is not running; an empty list means nothing was found and falls
        // into the none-running branch.
        val dpi = if (coreRuns) WindowsCore.dpiTools() else null
        // Appended to every non-skipped DPI detail so the result of stopDpi shows after its
        // re-check.
        val dpiOutcome = _state.value.dpiOutcome?.let { " $it" } ?: ""
        when {
            dpi == null -> set(Step.Dpi, Status.Skipped, "Нужно ядро.")
            // Also true for an empty list, which leaves leftovers empty and gives the "not
            // running" text.
            dpi.none { it.running } -> {
                // Ничего не запущено, но установленные службы всё же называем.
                val leftovers = dpi.filter { it.kind == "service" }.map { toolTitle(it.tool) }.distinct()
                set(
                    Step.Dpi, Status.Ok, when {
                        leftovers.isEmpty() -> "Не запущены.$dpiOutcome"
                        else -> "${leftovers.joinToString(" и ")} установлен как служба, но сейчас остановлен.$dpiOutcome"
                    },
                )
            }
            else -> {
                // Only running entries feed the tool names, the service note and the button label.
                val live = dpi.filter { it.running }
                // The driver entry is left out when any other tool is running; when the driver is
                // the only one, the empty list falls back to the driver label.
                val tools = live.map { it.tool }
                    .filter { it != "windivert" } // драйвер называем, только если кроме него ничего нет
                    .distinct().map { toolTitle(it) }
                    .ifEmpty { listOf("драйвер WinDivert") }
                val what = tools.joinToString(" и ")
                // Службы запустятся снова после перезагрузки.
                val held = live.filter { it.kind == "service" }.map { it.name }
                set(
                    Step.Dpi, Status.Warning,
                    "Запущен $what. Такие программы меняют пакеты соединений, в том числе с серверами " +
                        "VPN, и могут мешать работе VPN: подключение обрывается или не устанавливается." +
                        (if (held.isNotEmpty()) " Служба ${held.joinToString()} запустится снова после перезагрузки." else "") +
                        dpiOutcome,
                    Action.StopDpi,
                    actionLabel = "Завершить ${tools.joinToString("/")}",
                )
                // Added only in the running branch; installed but stopped services produce no
                // advice.
                advice += "Завершите $what, пока пользуетесь VPN: кнопка «Завершить» в диагностике " +
                    "(нужны права администратора)."
            }
        }

        // 12. Режим TUN: файлы выбранного движка и наш адаптер.
        running(Step.Tun)
        // Every mode other than Tunnel skips this step and names the selected mode.
        when {
            mode != WindowsConnectionMode.Tunnel ->
                set(Step.Tun, Status.Skipped, "Выбран режим «${modeTitle(mode)}».")
            else -> {
                // The flag chooses which engine's files are checked and names the engine in the
                // detail.
                val singBox = WindowsSettings.tunSingBox.value
                val engineName = if (singBox) "движок sing-box" else "движок Xray"
                // Both files are expected next to the core executable.
                val wintun = File(core.parentFile, "wintun.dll")
                val singBoxExe = File(core.parentFile, "sing-box.exe")
                // Missing files are checked first, so the adapter is inspected only when the
                // chosen engine's file exists and a connection is active.
                when {
                    !singBox && !wintun.isFile ->
                        set(
                            Step.Tun, Status.Failed,
                            "Нет файла wintun.dll — его мог удалить антивирус.",
                        )
                            .also { advice += "Переустановите SpeedFix или выберите режим «Системный»." }
                    singBox && !singBoxExe.isFile ->
                        set(
                            Step.Tun, Status.Failed,
                            "Нет файла sing-box.exe — его мог удалить антивирус.",
                        )
                            .also { advice += "Переустановите SpeedFix или выберите в настройках движок TUN «Xray»." }
                    // Recognised by the adapter's address through ourTunnelUp, not by its name.
                    connected && !ourTunnelUp() ->
                        set(
                            Step.Tun, Status.Failed,
                            "Подключено, но адаптер SpeedFix не поднят ($engineName).",
                        )
                            .also { advice += "Переподключитесь; если не поможет — смените движок TUN в настройках." }
                    // While connected with the adapter present the step is Ok; while disconnected
                    // it is only reported as ready.
                    connected ->
                        set(Step.Tun, Status.Ok, "Адаптер SpeedFix работает ($engineName).")
                    else ->
                        set(Step.Tun, Status.Ok, "Готов ($engineName).")
                }
            }
        }

        // 13. Работает ли VPN — последняя и главная проверка.
        running(Step.Vpn)
        when {
            !connected -> set(Step.Vpn, Status.Skipped, "Не подключено.")
            else -> {
                // May be null, in which case the server name is left out of the detail.
                val server = WindowsConnection.activeServer.value?.name
                // A negative result means the request through the local proxy port failed.
                val vpnMs = WindowsCore.measure(port, VPN_CHECK_URL, PROBE_TIMEOUT_MS)
                val via = server?.let { " «$it»" } ?: ""
                when {
                    vpnMs >= 0 ->
                        set(Step.Vpn, Status.Ok, "Сайты открываются через сервер$via: $vpnMs мс.")
                    else -> {
                        set(
                            Step.Vpn, Status.Failed,
                            "Подключено, но через сервер$via сайты не открываются.",
                        )
                        advice += "Выберите другой сервер или нажмите «Проверить все» в списке серверов."
                    }
                }
            }
        }

        // В режиме TUN предлагаем попробовать второй движок.
        if (mode == WindowsConnectionMode.Tunnel) {
            // Names the engine that is not currently selected, for both the detail and the button.
            val other = if (WindowsSettings.tunSingBox.value) "Xray" else "sing-box"
            // Rewrites the finished TUN item to add the switch action and suggestion. The
            // missing-file check depends on the exact "Нет файла" prefix of the texts written in
            // the TUN step above, so changing those texts changes this check.
            _state.update { state ->
                state.copy(
                    items = state.items.map { item ->
                        if (item.step != Step.Tun) return@map item
                        // Нечего обещать о движке, у которого файла нет вовсе.
                        if (item.status == Status.Failed && item.detail?.startsWith("Нет файла") == true) return@map item
                        item.copy(
                            detail = (item.detail ?: "") + " Если в режиме TUN всё ещё что-то не " +
                                "работает — попробуйте движок $other.${_state.value.engineOutcome?.let { " $it" } ?: ""}",
                            action = Action.SwitchTunEngine,
                            actionLabel = "Сменить движок на $other",
                        )
                    }
                )
            }
            // This advice is added whenever the mode is Tunnel, even when the item itself was left
            // unchanged.
            advice += "Если в режиме TUN всё ещё не работает — нажмите " +
                "«Сменить движок на $other» в пункте «Режим TUN»."
        }

        // The reassuring message appears only when no advice was given and no step ended as Failed
        // or Warning. A Warning with no advice, such as the clock, leaves advice empty.
        if (advice.isEmpty()) {
            val worst = _state.value.items.any {
                it.status == Status.Failed || it.status == Status.Warning
            }
            if (!worst) {
                advice += "Всё в порядке. Если сайты всё равно не открываются — выберите другой сервер."
            }
        }

        // distinct keeps the first occurrence of each string in order, so advice repeated by
        // several steps is shown once.
        _state.update { it.copy(running = false, finished = true, advice = advice.distinct()) }
        // Logs a compact step=status summary of this run.
        logInfo("WindowsDiagnostics", _state.value.items.joinToString { "${it.step}=${it.status}" })
    }

    /**
     * Any name other than the two known tools, including the driver's own entry, gets the driver
     * label.
     */
    private fun toolTitle(tool: String): String = when (tool) {
        "zapret" -> "zapret"
        "goodbyedpi" -> "GoodbyeDPI"
        else -> "драйвер WinDivert"
    }

    /**
     * Unrecognised kinds fall back to a generic "other connection" label.
     */
    private fun kindTitle(kind: String): String = when (kind) {
        "mobile" -> "мобильная сеть"
        "wifi" -> "Wi-Fi"
        "wired" -> "кабель"
        else -> "другое подключение"
    }

    /**
     * Covers every mode without an else branch, so adding a mode forces this to be updated.
     */
    private fun modeTitle(mode: WindowsConnectionMode): String = when (mode) {
        WindowsConnectionMode.Proxy -> "Прокси"
        WindowsConnectionMode.SystemProxy -> "Системный"
        WindowsConnectionMode.Tunnel -> "TUN"
    }

    /** «сейчас» минус «время сервера» дают смещение наших часов — и с какой стороны. */
    private fun describeOffset(offsetMs: Long): String {
        // Whole seconds; the hour and minute branches drop the leftover seconds. For example, -3
        // 725 000 ms gives 3725 s, which is 1 h 2 min, described as behind.
        val total = abs(offsetMs) / 1000
        val amount = when {
            total >= 3600 -> "на ${total / 3600} ч ${(total % 3600) / 60} мин"
            total >= 60 -> "на ${total / 60} мин"
            else -> "на $total с"
        }
        // Only a strictly positive offset counts as ahead; zero and negative offsets are described
        // as behind.
        return if (offsetMs > 0) "спешат $amount" else "отстают $amount"
    }

    /**
     * HEAD-запрос от самого приложения, мимо любых прокси.
     * Время ответа в миллисекундах или null, если сайт недоступен.
     */
    private fun reach(url: String): Long? {
        // A throwaway client with no proxy and no redirects, so any HTTP response, even a 3xx or
        // an error status, counts as reachable; only an exception gives null.
        val client = OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .callTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .followRedirects(false)
            .build()
        return try {
            val start = System.nanoTime()
            // The response is closed at once; only the elapsed time matters, converted from
            // nanoseconds to milliseconds.
            client.newCall(Request.Builder().url(url).head().build()).execute().use { }
            (System.nanoTime() - start) / 1_000_000
        } catch (e: Exception) {
            logInfo("WindowsDiagnostics", "$url: ${e.message}")
            null
        } finally {
            // Shuts down the client's dispatcher threads and drops its pooled connections, since
            // each call builds a new client.
            client.dispatcher.executorService.shutdown()
            client.connectionPool.evictAll()
        }
    }

    /** Принимает ли кто-нибудь соединения на 127.0.0.1:[port]. */
    private fun listens(port: Int): Boolean = runCatching {
        // A 2-second connect timeout; any exception, including a refused connection, gives false.
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 2_000) }
        true
    }.getOrDefault(false)

    /** Свободен ли порт на 127.0.0.1. */
    private fun portFree(port: Int): Boolean = runCatching {
        // A successful bind on loopback means the port was free; any failure, not only a port in
        // use, gives false.
        ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close()
        true
    }.getOrDefault(false)

    /** Имя программы, которая слушает порт, — для «сменить порт или закрыть X». */
    private fun portHolder(port: Int): String? = runCatching {
        // Lists TCP connections with the owning PID, with stderr merged into stdout.
        val process = ProcessBuilder("netstat", "-ano", "-p", "TCP")
            .redirectErrorStream(true).start()
        // Standard input is closed at once because the command needs no input.
        process.outputStream.close()
        val text = process.inputStream.bufferedReader().readLines()
        process.waitFor(10, TimeUnit.SECONDS)
        // Колонки netstat: протокол, локальный адрес, внешний адрес, состояние, PID.
        val pid = text.asSequence()
            .map { it.trim().split(Regex("\\s+")) }
            .filter { cols ->
                cols.size >= 5 && cols[1].endsWith(":$port") &&
                    (cols[2] == "0.0.0.0:0" || cols[2] == "[::]:0")
            }
            .mapNotNull { cols -> cols.last().toLongOrNull() }
            .firstOrNull() ?: return null
        // Turns the PID into the executable's file name; when the command is unavailable it falls
        // back to "PID n".
        ProcessHandle.of(pid).flatMap { it.info().command() }.map { File(it).name }
            .orElse("PID $pid")
    }.getOrNull()

    /** Поднятые адаптеры чужих VPN; наш узнаём по его адресу. */
    private fun otherTunnels(): List<String> = runCatching {
        // Keeps interfaces that are up and not loopback, drops any that carry our TUN addresses,
        // matches display names against VPN_ADAPTERS, and excludes names containing the app's own
        // name.
        NetworkInterface.networkInterfaces().toList()
            .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
            .filter { nif ->
                Collections.list(nif.inetAddresses)
                    .none { it.hostAddress in TUN_ADDRESSES }
            }
            .map { it.displayName.orEmpty() }
            .filter { VPN_ADAPTERS.containsMatchIn(it) && !it.contains("SpeedFix", ignoreCase = true) }
            .distinct()
    }.getOrDefault(emptyList())

    /** Поднят ли наш адаптер TUN — по его адресу, а не по имени. */
    private fun ourTunnelUp(): Boolean = runCatching {
        // True if any interface that is up carries one of the TUN_ADDRESSES.
        NetworkInterface.networkInterfaces().toList()
            .any { nif ->
                nif.isUp && Collections.list(nif.inetAddresses)
                    .any { it.hostAddress in TUN_ADDRESSES }
            }
    }.getOrDefault(false)

    /**
     * Проверяет системный прокси, PAC-скрипт и прокси WinHTTP. Мёртвые адреса —
     * ошибка, прочие чужие настройки — предупреждение; то и другое можно сбросить.
     */
    private fun checkSystemProxy(
        oursRunning: Boolean,
        advice: MutableList<String>,
        set: (Status, String, Action?) -> Unit,
    ) {
        // A dead finding makes the whole step Failed; without one, any finding gives a Warning.
        data class Finding(val text: String, val dead: Boolean, val warn: Boolean)

        // Outcome of the last proxy reset, appended to whichever detail is shown.
        val reset = _state.value.proxyOutcome?.let { " $it" } ?: ""
        // If the settings cannot be read, the step is Skipped, no advice is added and the other
        // checks are not run.
        val proxy = runCatching { WindowsProxySettings.read() }.getOrNull()
        if (proxy == null) {
            set(Status.Skipped, "Не удалось прочитать настройки.", null)
            return
        }
        // Decides whether a configured proxy counts as fine or as left behind.
        val ours = WindowsSystemProxy.isOurs()

        // Each of the three proxy sources is optional and adds at most one finding.
        val findings = buildList {
            proxy.server?.let { server ->
                val endpoints = WindowsProxySettings.endpoints(server)
                // Локальный адрес, на котором никто не слушает.
                val dead = endpoints.any { it.local && it.port != null && !listens(it.port) }
                // Наш прокси при работающем подключении — всё в порядке.
                if (!ours || !oursRunning) {
                    // Our proxy while we are not connected in system proxy mode counts as dead.
                    // Our proxy while connected in that mode adds no finding at all.
                    if (ours) {
                        add(Finding("Прокси $server остался от SpeedFix, хотя он не подключён.", true, false))
                    } else if (dead) {
                        add(
                            Finding(
                                "Указан прокси $server, но на этом адресе ничего не работает: " +
                                    "программа, которая его включила, закрыта.",
                                true, false,
                            )
                        )
                    } else if (endpoints.any { it.local }) {
                        // Uses the first endpoint with a port that netstat can resolve to a
                        // program name.
                        val holder = endpoints.firstNotNullOfOrNull { e ->
                            e.port?.let { portHolder(it) }
                        }
                        val whose = holder?.let { " (программа $it)" } ?: ""
                        add(Finding("Включён прокси $server$whose: браузеры идут через неё.", false, true))
                    } else {
                        add(Finding("Включён прокси $server: браузеры и программы идут через него.", false, true))
                    }
                }
            }

            proxy.pacUrl?.let { url ->
                val pac = WindowsProxySettings.pacEndpoint(url)
                // Only a local PAC endpoint with a port that no one listens on counts as dead; a
                // remote PAC script is always a warning.
                val dead = pac != null && pac.local && pac.port != null && !listens(pac.port)
                add(
                    if (dead) {
                        Finding("Указан скрипт прокси $url, но он не открывается: его программа закрыта.", true, false)
                    } else {
                        Finding("Прокси настраивается скриптом $url.", false, true)
                    }
                )
            }

            // The WinHTTP proxy is checked separately, and a dead local address there is reported
            // on its own.
            proxy.winHttpServer?.let { server ->
                val dead = WindowsProxySettings.endpoints(server)
                    .any { it.local && it.port != null && !listens(it.port) }
                add(
                    if (dead) {
                        Finding(
                            "Прокси WinHTTP $server не отвечает: службы Windows (обновления, Microsoft Store) " +
                                "остались без интернета.",
                            true, false,
                        )
                    } else {
                        Finding("Для служб Windows задан прокси WinHTTP $server.", false, true)
                    }
                )
            }
        }

        when {
            // With no findings the step is Ok, and the text depends on whether our own proxy is
            // active.
            findings.isEmpty() -> {
                val detail = if (ours && oursRunning) {
                    "Указывает на SpeedFix (режим «Системный»)."
                } else {
                    "Выключен: программы выходят в интернет напрямую."
                }
                set(Status.Ok, "$detail$reset", null)
            }
            // Мёртвый адрес оставляет систему без интернета.
            findings.any { it.dead } -> {
                set(
                    Status.Failed,
                    findings.joinToString(" ") { it.text } + " Без VPN сайты не откроются.$reset",
                    Action.ResetProxy,
                )
                // Advice is added only for dead findings; warnings get the reset button but no
                // advice line.
                advice.add(
                    "Нажмите «Сбросить прокси» в диагностике: Windows снова будет " +
                        "выходить в интернет напрямую."
                )
            }
            else -> set(
                Status.Warning,
                findings.joinToString(" ") { it.text } + " Если без VPN интернет не работает — сбросьте.$reset",
                Action.ResetProxy,
            )
        }
    }
}
