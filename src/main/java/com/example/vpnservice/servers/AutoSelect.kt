package com.example.vpnservice.servers

import com.example.vpnservice.domain.ProxyConnectionTester
import com.example.vpnservice.domain.ProxyNode
import com.example.vpnservice.domain.RussianRoute
import com.example.vpnservice.domain.ServerCountry
import com.example.vpnservice.domain.getMarkers
import com.example.vpnservice.network.Verdict
import com.example.vpnservice.network.WhitelistCheck
import com.example.vpnservice.presentation.ServerTestStatus
import com.example.vpnservice.presentation.SubscriptionState
import com.example.vpnservice.presentation.SubscriptionStatus
import com.example.vpnservice.presentation.SubscriptionViewModel
import com.example.vpnservice.ui.settings.ServerListSettings
import com.example.vpnservice.vpn.RecoveryServer
import kotlinx.coroutines.flow.first

/**
 * Автовыбор рабочего сервера: запускает тест серверов и выбирает лучший.
 *
 * Результат: [Result.Picked] (индекс и ключ выбранного сервера),
 * [Result.NoneWorks] (рабочего сервера нет) или [Result.Abandoned]
 * (ожидание прервано, выбора не было).
 */
object AutoSelect {

    sealed interface Result {
        data class Picked(val index: Int, val key: String) : Result
        data object NoneWorks : Result
        // The wait ended without a choice, so this is neither a pick nor "no server works".
        data object Abandoned : Result
    }

    /**
     * Предпочитать recommended-сервера, если это не отключено в настройках.
     */
    val preferRecommended: Boolean get() = !ServerListSettings.ignoreRecommended.value

    /**
     * Исключён ли узел при автовыборе: вайтлист-сервера при включённом вайтлисте
     * не исключаются; при выбранной стране исключается всё, что к ней не относится;
     * иначе решают настройки пропуска российских серверов и мостов.
     */
    fun excludes(node: ProxyNode): Boolean {
        // This is checked before the country filter, so WL servers stay eligible whatever country
        // is selected.
        if (WhitelistCheck.whitelistOn.value && isWhitelistServer(node.name)) return false
        val selectedCountry = SelectedServerStore.country.value
        return if (selectedCountry != null) {
            !ServerCountry.belongsTo(node, selectedCountry)
        } else {
            when (RussianRoute.of(node.name)) {
                RussianRoute.None -> false
                RussianRoute.Russian -> ServerListSettings.skipRussian.value
                RussianRoute.Bridge -> ServerListSettings.skipRussianBridges.value
            }
        }
    }

    /**
     * Узлы, которые не исключены (или оставлены через [keep]); если таких нет -
     * весь список.
     */
    fun allowed(
        nodes: List<ProxyNode>,
        keep: (ProxyNode) -> Boolean = { false },
    ): List<ProxyNode> {
        // `keep` overrides exclusion. Nodes that are not excluded are allowed too.
        val filtered = nodes.filter { keep(it) || !excludes(it) }
        // Пустой результат не отдаём - тогда берём полный список.
        return filtered.ifEmpty { nodes }
    }

    /**
     * Запускает тест серверов и ждёт выбора.
     */
    suspend fun pick(
        viewModel: SubscriptionViewModel,
        proxyTester: ProxyConnectionTester,
    ): Result {
        startTest(viewModel, proxyTester)
        return awaitPick(viewModel, proxyTester)
    }

    /**
     * Запускает тест всех серверов с настройками автовыбора.
     */
    fun startTest(
        viewModel: SubscriptionViewModel,
        proxyTester: ProxyConnectionTester,
    ) {
        // With quick auto-select the retries are capped at 3. Otherwise null is passed.
        viewModel.testAllServers(
            handleAutoSelection = true,
            proxyTester = proxyTester,
            useProxy = true,
            maxRetries = if (ServerListSettings.quickAutoSelect.value) ServerListSettings.QUICK_AUTO_SELECT_SERVERS else null,
            prioritizeRecommended = preferRecommended,
            isExcluded = ::excludes,
            preciseTest = ServerListSettings.preciseServerTest.value,
        )
    }

    /**
     * Ждёт, пока тест закончится или выбрать можно уже без медленных серверов,
     * и затем выбирает лучший сервер.
     */
    suspend fun awaitPick(
        viewModel: SubscriptionViewModel,
        proxyTester: ProxyConnectionTester,
    ): Result {
        // Don't wait for slow servers: after the quick pass, a usable node is a valid choice immediately.
        val wasTesting = viewModel.state.value.isTestingServers()
        // Suspends until either an early pick is possible or testing has stopped. `wasTesting` is
        // read before this wait, so a reload seen afterwards counts only if a test was already
        // running.
        var state = viewModel.state.first { canPickBeforeSlowServers(it, viewModel) || !it.isTestingServers() }
        while (wasTesting && state.status is SubscriptionStatus.Loaded) {
            // The list was reloaded while our test was running: start the test again and wait for it.
            startTest(viewModel, proxyTester)
            // If the restart did not put the state back into testing, `first` would return at once
            // with the same Loaded state and this loop would restart forever, so stop here.
            if (!viewModel.state.value.isTestingServers()) break
            state = viewModel.state.first { canPickBeforeSlowServers(it, viewModel) || !it.isTestingServers() }
        }
        // Finished without TestingComplete and nothing usable after the quick pass: the run was abandoned.
        if (state.status != SubscriptionStatus.TestingComplete && !canPickBeforeSlowServers(state, viewModel)) {
            return Result.Abandoned
        }
        val idx = bestIndex(viewModel, state) ?: return Result.NoneWorks
        // A best index that has no matching key is reported as no working server rather than a
        // pick.
        val key = state.serverKeys.getOrNull(idx) ?: return Result.NoneWorks
        return Result.Picked(idx, key)
    }

    /**
     * Сервер из группы вайтлист-серверов ("WL").
     */
    fun isWhitelistServer(name: String): Boolean = ServerCountry.groupOf(name) == "WL"

    /**
     * This is true only when whitelist mode is on and at least one name is in the WL group. An
     * empty list gives false.
     */
    fun prefersWhitelistServers(serverNames: List<String>): Boolean {
        return WhitelistCheck.whitelistOn.value && serverNames.any { isWhitelistServer(it) }
    }

    /**
     * Индекс лучшего сервера после теста или `null`, если выбрать нечего.
     */
    private suspend fun bestIndex(viewModel: SubscriptionViewModel, state: SubscriptionState): Int? {
        // Decision order:
        //   WL on and WL servers present -> best WL server, else any WL server (recommended first);
        //   otherwise                    -> best non-excluded server;
        //   nothing found but WL servers present -> check the whitelist now and, if it is active,
        //                                           fall back to the WL servers.
        val wlIdx = state.servers.indices.filter { isWhitelistServer(state.servers[it]) }
        if (wlIdx.isNotEmpty() && WhitelistCheck.whitelistOn.value) {
            // In whitelist mode every non-WL node is treated as excluded. If none of the WL
            // servers tested well, one is still returned through `anyOf`. `wlIdx` is non-empty
            // here, so `indices.first()` there always has an element.
            return viewModel.findBestServerIndex(preferRecommended) { node ->
                !isWhitelistServer(node.name)
            } ?: anyOf(viewModel, wlIdx)
        }
        val best = viewModel.findBestServerIndex(preferRecommended, ::excludes)
        if (best != null) return best

        if (wlIdx.isNotEmpty()) {
            // The whitelist is checked only here, after the normal pick found nothing. The WL
            // servers are used only if the check returns `Verdict.Whitelist`.
            if (WhitelistCheck.checkNow().verdict == Verdict.Whitelist) {
                return viewModel.findBestServerIndex(preferRecommended) { node ->
                    !isWhitelistServer(node.name)
                } ?: anyOf(viewModel, wlIdx)
            }
        }
        return null
    }

    /**
     * Первый recommended-сервер из [indices], иначе первый из них.
     */
    private fun anyOf(viewModel: SubscriptionViewModel, indices: List<Int>): Int =
        indices.firstOrNull { viewModel.getNode(it)?.getMarkers()?.recommended == true } ?: indices.first()

    /**
     * Сохраняет ключ, если это автовыбор или пользователь ещё не выбрал сервер;
     * иначе только сообщает [RecoveryServer], что подключение идёт к другому серверу.
     */
    fun adopt(
        key: String,
        store: SelectedServerStore,
        auto: Boolean,
        userKey: String?,
    ): Boolean {
        // A manual choice is kept only outside auto mode and only when the user already has a key.
        val manualPickActive = !auto && userKey != null
        return if (manualPickActive) {
            RecoveryServer.connectingInstead(key)
            false
        } else {
            // Returns true only when the key was stored.
            store.saveKey(key)
            true
        }
    }

    // After the quick pass, one successful server that isn't excluded is enough to pick without waiting.
    private fun canPickBeforeSlowServers(
        state: SubscriptionState,
        viewModel: SubscriptionViewModel,
    ): Boolean {
        // A node that `getNode` cannot resolve counts as not excluded, because only an explicit
        // `true` from `excludes` rejects a success.
        return state.isTestingServers() &&
                state.quickPassDone &&
                state.serverTests.withIndex().any { (index, test) ->
                    test.status == ServerTestStatus.Success &&
                            viewModel.getNode(index)?.let { excludes(it) } != true
                }
    }
}
