/*
 * Checks AutoSelect.pick, which runs the view model's server test and turns it into a Picked index
 * and key, NoneWorks or Abandoned. Settings live in MemorySettings and are emptied, with every
 * option turned off, before each test, so a server saved by another test can't change the pick.
 * The shared gate holds back a tester's answer until it is completed. Teardown completes it, so
 * testers still waiting end along with the test.
 */
package com.example.vpnservice.servers

import com.example.vpnservice.presentation.FakeTester
import com.example.vpnservice.presentation.LocalServers
import com.example.vpnservice.presentation.SubscriptionStatus
import com.example.vpnservice.presentation.SubscriptionViewModel
import com.example.vpnservice.ui.platform.MemorySettings
import com.example.vpnservice.ui.settings.ServerListSettings
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.test.runTest

class AutoSelectTest {
    private val servers = LocalServers()
    private val gate = CompletableDeferred<Long>()

    @BeforeTest
    fun settings() {
        MemorySettings.use("app_settings", "selected_server")
        SelectedServerStore().clear()
        ServerListSettings.setQuickAutoSelect(false)
        ServerListSettings.setIgnoreRecommended(false)
        ServerListSettings.setPreciseServerTest(false)
        ServerListSettings.setSkipRussian(false)
        ServerListSettings.setSkipRussianBridges(false)
    }

    @AfterTest
    fun close() {
        gate.complete(1)
        servers.close()
    }

    /**
     * The key is read from the view model's state at the same index, so a Picked result can be
     * compared whole.
     */
    private fun keyOf(vm: SubscriptionViewModel, index: Int) = vm.state.value.serverKeys[index]

    @Test
    fun `pick chooses the fastest working server`() = runTest(timeout = 60.seconds) {
        val vm = LocalServers.viewModel(listOf("Slow" to servers.open(), "Quick" to servers.open()))
        // Quick answers in 20 ms against 90 ms for Slow, so index 1 is picked.
        val result = AutoSelect.pick(vm, FakeTester { if (it.name == "Quick") 20L else 90L })
        assertEquals(AutoSelect.Result.Picked(1, keyOf(vm, 1)), result)
    }

    @Test
    fun `pick does not wait for slow servers once one works after the TCP pass`() = runTest(timeout = 60.seconds) {
        val vm = LocalServers.viewModel(listOf("Hanging" to servers.open(), "Quick" to servers.open()))
        // Hanging waits on the gate until teardown, so pick must return on Quick alone. The state
        // shows the quick pass done while the test still runs.
        val result = AutoSelect.pick(vm, FakeTester { if (it.name == "Quick") 20L else gate.await() })
        assertEquals(AutoSelect.Result.Picked(1, keyOf(vm, 1)), result)
        assertTrue(vm.state.value.quickPassDone && vm.state.value.isTestingServers())
    }

    @Test
    fun `pick finds none when no server answers and abandons a failed test`() = runTest(timeout = 60.seconds) {
        val vm = LocalServers.viewModel(listOf("Silent" to servers.open()))
        // When every answer is null the result is NoneWorks. A throwing tester gives Abandoned and
        // leaves the view model in Error.
        assertEquals(AutoSelect.Result.NoneWorks, AutoSelect.pick(vm, FakeTester { null }))
        assertEquals(AutoSelect.Result.Abandoned, AutoSelect.pick(vm, FakeTester { throw java.io.IOException("broken") }))
        assertTrue(vm.state.value.status is SubscriptionStatus.Error)
    }

    @Test
    fun `a list reloaded during the test restarts it and still picks`() = runTest(timeout = 60.seconds) {
        val vm = LocalServers.viewModel(listOf("Only" to servers.open()))
        val firstTry = CompletableDeferred<Unit>()
        // complete returns true only on the first call, so the first test hangs on the gate and
        // every later one answers in 150 ms.
        val tester = FakeTester { if (firstTry.complete(Unit)) gate.await() else 150L }
        val picking = async { AutoSelect.pick(vm, tester) }
        firstTry.await()
        // Reloading the list while the first test hangs must restart the test. That is why at
        // least two tries are recorded.
        vm.refresh()
        assertEquals(AutoSelect.Result.Picked(0, keyOf(vm, 0)), picking.await())
        assertTrue(tester.tried.size >= 2)
    }
}
