/*
 * Checks how sign-in links are parsed and how the single pending-offer slot behaves.
 * AuthDeepLink.parse accepts two shapes: an app-scheme login link carrying a fragment token, or an
 * https link on the service's web host carrying either a fragment token or both login and pass
 * query values. scannedText wraps that result for a QR scan. PendingAuthLink holds one offer at a
 * time. Confirm and take act only on the exact slot object that is current, not on one that merely
 * holds an equal link.
 */
package com.example.vpnservice.auth

import com.example.vpnservice.ui.platform.AppInfo
import com.example.vpnservice.ui.platform.MemorySettings
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AuthLinksTest {
    private val web = "https://vpnservice.example"

    /**
     * Runs before each test, ahead of every read of AppInfo.appScheme below.
     */
    @BeforeTest
    fun scheme() = MemorySettings.appInfo()

    @Test
    fun `a scanned sign-in link parses into a token or a login`() {
        // The whole text is trimmed, then the fragment is percent-decoded and trimmed again:
        // "abc%20\n" ends as token "abc".
        assertEquals(QrLoginResult.Scanned(AuthDeepLink.Token("abc")), scannedText("  ${AppInfo.appScheme}://login#abc%20\n"))
        // After decoding, the login is trimmed, but the password keeps its leading space.
        assertEquals(QrLoginResult.Scanned(AuthDeepLink.Login("bob", " pw")), scannedText("$web/a?login=%20bob%20&pass=%20pw"))
        assertEquals(QrLoginResult.NotALoginLink, scannedText("hello there"))
        assertEquals(QrLoginResult.NotALoginLink, scannedText(null))
    }

    @Test
    fun `only the accepted shapes parse`() {
        // When a fragment token is present, it wins over query credentials.
        assertEquals(AuthDeepLink.Token("t1"), AuthDeepLink.parse("$web/x?login=a&pass=b#t1"))
        // On the app scheme, only the login path with a fragment counts. Query credentials there
        // give null.
        assertNull(AuthDeepLink.parse("${AppInfo.appScheme}://login?login=a&pass=b"))
        assertNull(AuthDeepLink.parse("${AppInfo.appScheme}://other#t1"))
        // A plain http link and a foreign host are refused. So are an empty pass, a missing login,
        // and a fragment that is blank once decoded.
        assertNull(AuthDeepLink.parse("http://vpnservice.example#t1"))
        assertNull(AuthDeepLink.parse("https://elsewhere.example#t1"))
        assertNull(AuthDeepLink.parse("$web/?login=a&pass="))
        assertNull(AuthDeepLink.parse("$web/?pass=b"))
        assertNull(AuthDeepLink.parse("$web/#%20"))
        // Secrets never show in logs.
        assertFalse("secret" in AuthDeepLink.Login("a", "secret").toString() || "secret" in AuthDeepLink.Token("secret").toString())
    }

    @Test
    fun `a pending link is confirmed or taken only while it is the current offer`() {
        val link = AuthDeepLink.Token("t")
        PendingAuthLink.offer(link)
        val first = PendingAuthLink.pending.value!!
        assertTrue(PendingAuthLink.confirmSwitchIfCurrent(first))
        val confirmed = PendingAuthLink.pending.value!!
        assertTrue(confirmed.switchConfirmed)
        // A slot that is already confirmed cannot be confirmed a second time.
        assertFalse(PendingAuthLink.confirmSwitchIfCurrent(confirmed))
        // An equal link offered again is a new offer: the old slot confirms and takes nothing.
        PendingAuthLink.offer(link)
        val second = PendingAuthLink.pending.value!!
        // Both stale slot objects fail, although they hold a link equal to the current one.
        assertFalse(PendingAuthLink.confirmSwitchIfCurrent(first) || PendingAuthLink.takeIfCurrent(confirmed))
        assertEquals(second, PendingAuthLink.pending.value)
        assertTrue(PendingAuthLink.takeIfCurrent(second))
        assertNull(PendingAuthLink.pending.value)
    }
}
