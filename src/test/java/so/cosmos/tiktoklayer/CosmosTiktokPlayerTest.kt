/*
 * Drives one player view through ReactNativeHost and checks what the page and JS would see. The
 * first group checks the main jobs: registration, WebView setup, loading the embed, sending
 * commands, state events and teardown. The second group checks the rules those jobs rest on:
 * repeated states are not sent twice, the newest held command wins, commands before a videoId are
 * dropped, the same id does not reload, and a null id pauses.
 */
package so.cosmos.tiktoklayer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CosmosTiktokPlayerTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own view, page
     * shadow and event list.
     */
    private val host = ReactNativeHost()

    // Jobs

    @Test
    fun registersOneViewManagerAndItsEvent() {
        // The package gives no native modules. Its single manager maps the native event name
        // topPlaybackStateChange to the JS prop onPlaybackStateChange.
        assertTrue(CosmosTiktokPackage().createNativeModules(host.appContext).isEmpty())
        assertEquals("CosmosTiktokPlayer", host.managers.single().name)
        assertEquals(
            mapOf("topPlaybackStateChange" to mapOf("registrationName" to "onPlaybackStateChange")),
            host.manager.exportedCustomDirectEventTypeConstants,
        )
    }

    @Test
    fun createsAViewWithTheScriptedWebView() {
        assertTrue(host.webView.settings.javaScriptEnabled)
        assertTrue(host.page.getJavascriptInterface("CosmosTiktokPlayerBridge") != null)
    }

    @Test
    fun videoIdLoadsTheEmbedPage() {
        // The id holds a space and a slash to show that both are percent-encoded in the player
        // path: "72 99/x" becomes "72%2099%2Fx".
        host.setProp("videoId", "72 99/x")

        val load = host.page.lastLoadDataWithBaseURL
        assertEquals("https://www.tiktok.com", load.baseUrl)
        assertTrue(load.data.contains("src=\"https://www.tiktok.com/player/v1/72%2099%2Fx?"))
    }

    @Test
    fun playWaitsUntilThePageIsReady() {
        host.setProp("videoId", "7")
        // The page has not reported yet, so nothing may be evaluated and the command must be held.
        host.command("play")
        assertNull(host.page.lastEvaluatedJavascript)

        // Code 5 is the ready state. Once it is reported, the held play is evaluated in the page.
        host.pageReports(5)

        assertEquals(
            "window.CosmosTiktokPlayerCommand && window.CosmosTiktokPlayerCommand('play'); true;",
            host.page.lastEvaluatedJavascript,
        )
    }

    @Test
    fun pageStatesReachJs() {
        host.setProp("videoId", "7")
        host.pageReports(5)
        host.pageReports(1)

        // Each event carries the host's default surface id 7 and view tag 42, and events arrive in
        // the order the page reported them.
        assertEquals(
            listOf(
                ReactNativeHost.Delivered(7, 42, "topPlaybackStateChange", "ready"),
                ReactNativeHost.Delivered(7, 42, "topPlaybackStateChange", "playing"),
            ),
            host.delivered(),
        )
    }

    @Test
    fun dropDestroysTheWebViewAndSilencesTheBridge() {
        host.setProp("videoId", "7")
        host.drop()
        assertTrue(host.page.wasDestroyCalled())

        // The bridge object is still the one captured before the drop, so this is a late report
        // from a page that is already destroyed.
        host.pageReports(1)

        assertTrue(host.events.isEmpty())
    }

    // Rules the jobs rest on

    @Test
    fun aRepeatedStateSendsNoSecondEvent() {
        host.setProp("videoId", "7")
        host.pageReports(1)
        // The second identical report must add no event.
        host.pageReports(1)

        assertEquals(listOf("playing"), host.states())
    }

    @Test
    fun theNewestCommandReplacesAnUnsentOne() {
        host.setProp("videoId", "7")
        host.command("play")
        // Both commands come before ready, and only the last one is evaluated once the page is
        // ready.
        host.command("pause")
        host.pageReports(5)

        assertTrue(host.page.lastEvaluatedJavascript.contains("('pause')"))
    }

    @Test
    fun aCommandWithNoVideoIdIsDropped() {
        // The command is sent before any id is set, so it is thrown away and not replayed after
        // ready.
        host.command("play")
        host.setProp("videoId", "7")
        host.pageReports(5)

        assertNull(host.page.lastEvaluatedJavascript)
    }

    @Test
    fun theSameIdDoesNotReload() {
        host.setProp("videoId", "7")
        host.pageReports(5)
        // Setting the same id again must emit nothing, so the list still holds only the one ready.
        host.setProp("videoId", "7")

        assertEquals(listOf("ready"), host.states())
    }

    @Test
    fun aNullIdPausesTheWebViewAndReportsIdle() {
        host.setProp("videoId", "7")
        host.pageReports(5)
        assertFalse(host.page.wasOnPauseCalled())

        // A null id both calls WebView.onPause and emits an idle event after the earlier ready.
        host.setProp("videoId", null)

        assertTrue(host.page.wasOnPauseCalled())
        assertEquals(listOf("ready", "idle"), host.states())
    }
}
