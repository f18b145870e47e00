/*
 * Hosts a WebView that loads a generated page embedding the TikTok iframe player for the current
 * video id, and relays play and pause commands and playback states between React and that page.
 * setVideoId reloads the page and resets the state to Idle. play and pause go through
 * queueCommand, which holds the latest command in pendingCommand until the page reports a non-Idle
 * state. The page calls the JavaScript interface with numeric codes; these are posted to the UI
 * thread, mapped by PlaybackState.fromCode and passed to stateListener only when they differ from
 * the current state. Once destroy has run, the public methods and the bridge callback do nothing.
 */
package so.cosmos.tiktoklayer

import android.graphics.Color
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout

import com.facebook.react.uimanager.ThemedReactContext

class CosmosTiktokPlayerView(
    reactContext: ThemedReactContext,
    stateListener: (CosmosTiktokPlayerView, PlaybackState) -> Unit,
) : FrameLayout(reactContext) {
    /**
     * Single instance registered under the name CosmosTiktokPlayerBridge; destroy removes the
     * interface by that same name.
     */
    private val bridge = PlaybackBridge()
    /**
     * Invoked on the UI thread once per distinct new state, including the Idle reset in loadVideo
     * when the state was not already Idle.
     */
    private val stateListener = stateListener
    private val webView = WebView(reactContext)
    /**
     * Never reset once true; each entry point checks it so nothing touches the destroyed WebView.
     */
    private var destroyed = false
    /**
     * Holds only the latest command: play then pause, both queued before the page is ready, leaves
     * just pause.
     */
    private var pendingCommand: String? = null
    private var playbackState = PlaybackState.Idle
    /**
     * Null means no video: loadVideo then stops and pauses the WebView, and queueCommand discards
     * commands.
     */
    private var videoId: String? = null

    init {
        setBackgroundColor(Color.BLACK)
        configureWebView()
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    // Receives player state codes from the embedded page's script.
    private inner class PlaybackBridge {
        /**
         * WebView calls interface methods on a background thread, so the code is posted to this
         * view's UI thread before any state is read or changed.
         */
        @JavascriptInterface
        fun onPlaybackStateChange(state: Int) {
            post { dispatchPlaybackState(state) }
        }
    }

    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            builtInZoomControls = false
            displayZoomControls = false
            loadWithOverviewMode = true
            useWideViewPort = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
        }

        webView.setBackgroundColor(Color.BLACK)
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.webChromeClient = WebChromeClient()
        webView.addJavascriptInterface(bridge, "CosmosTiktokPlayerBridge")
    }

    /**
     * Repeated states are dropped, so the listener sees each change once. For example, Idle then
     * Ready flushes a queued play, and a second Ready report does nothing.
     */
    private fun updatePlaybackState(state: PlaybackState) {
        if (destroyed) {
            return
        }
        if (playbackState == state) {
            return
        }

        playbackState = state

        // A command queued before the player left Idle is sent now.
        if (pendingCommand != null && state != PlaybackState.Idle) {
            sendPendingCommand()
        }

        stateListener(this, state)
    }

    private fun dispatchPlaybackState(state: Int) {
        if (destroyed) {
            return
        }
        // Codes that fromCode does not list, such as 4, become Idle and are reported like any
        // other change.
        updatePlaybackState(PlaybackState.fromCode(state))
    }

    /**
     * With no video the command is thrown away, not kept for a later load. In a non-Idle state it
     * is sent at once; otherwise it waits for updatePlaybackState.
     */
    private fun queueCommand(command: String) {
        if (destroyed || videoId == null) {
            return
        }

        pendingCommand = command
        if (playbackState != PlaybackState.Idle) {
            sendPendingCommand()
        }
    }

    private fun sendPendingCommand() {
        if (destroyed) {
            return
        }
        val command = pendingCommand ?: return
        if (videoId == null) {
            return
        }
        // Cleared before posting, so a later state change cannot send the same command twice.
        pendingCommand = null
        // The existence check makes the call do nothing if the page script has not defined the
        // function yet; the trailing true gives the script a plain boolean result.
        val script =
            "window.CosmosTiktokPlayerCommand && window.CosmosTiktokPlayerCommand('$command'); true;"
        // Posted rather than run inline, so evaluation runs later on the UI thread and checks
        // destroyed again at that point.
        post { evaluateCommand(script) }
    }

    private fun evaluateCommand(script: String) {
        if (destroyed) {
            return
        }
        webView.evaluateJavascript(script, null)
    }

    private fun loadVideo() {
        if (destroyed) {
            return
        }
        // A null id clears the queue, reports Idle, stops loading and pauses the WebView instead
        // of loading a page.
        val currentVideoId = videoId
        if (currentVideoId == null) {
            pendingCommand = null
            updatePlaybackState(PlaybackState.Idle)
            webView.stopLoading()
            pauseWebView()
            return
        }

        resumeWebView()
        // Resetting to Idle before loading makes queueCommand hold new commands until the new page
        // reports readiness; a command still pending from the old page is kept and is sent then.
        updatePlaybackState(PlaybackState.Idle)
        // Uri.encode percent-escapes the id before it goes into the iframe path, and the TikTok
        // site is given as the page's base URL.
        webView.loadDataWithBaseURL("https://www.tiktok.com", HtmlTemplate.createHtml(Uri.encode(currentVideoId)), "text/html", "utf-8", null)
    }

    fun pause() {
        if (destroyed) {
            return
        }
        queueCommand("pause")
    }

    fun play() {
        if (destroyed) {
            return
        }
        queueCommand("play")
    }

    /**
     * Flags are set first, so callbacks and commands already posted find destroyed true and
     * return. Then the interface and chrome client are detached before the WebView is removed and
     * destroyed. A second call returns at once.
     */
    fun destroy() {
        if (destroyed) {
            return
        }

        destroyed = true
        pendingCommand = null
        videoId = null
        // Assigned directly rather than through updatePlaybackState, so no Idle event is sent
        // during teardown.
        playbackState = PlaybackState.Idle

        webView.stopLoading()
        pauseWebView()
        webView.removeJavascriptInterface("CosmosTiktokPlayerBridge")
        webView.webChromeClient = null
        webView.clearHistory()
        removeView(webView)
        webView.removeAllViews()
        webView.destroy()
    }

    /**
     * An unchanged id is ignored, so setting the same prop again does not reload; a change to null
     * unloads the page.
     */
    fun setVideoId(newVideoId: String?) {
        if (destroyed) {
            return
        }
        if (videoId == newVideoId) {
            return
        }
        videoId = newVideoId
        loadVideo()
    }

    private fun pauseWebView() {
        webView.onPause()
    }

    private fun resumeWebView() {
        webView.onResume()
    }

    /**
     * The page script keeps its own ready flag and latest pending command. Commands that arrive
     * before onPlayerReady are held. On onPlayerReady the script reports code 5, which fromCode
     * maps to Ready, letting the native side flush its queue as well. onStateChange values are
     * forwarded unchanged as codes, and messages without the x-tiktok-player marker are ignored.
     */
    private object HtmlTemplate {
        fun createHtml(videoId: String): String =
            """
                <!DOCTYPE html>
                <html>
                  <head>
                    <meta charset="utf-8" />
                    <meta
                      name="viewport"
                      content="width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no"
                    />
                    <style>
                      html, body {
                        margin: 0;
                        padding: 0;
                        width: 100%;
                        height: 100%;
                        overflow: hidden;
                        background: #000;
                      }

                      iframe {
                        width: 100%;
                        height: 100%;
                        border: none;
                        display: block;
                      }
                    </style>
                  </head>
                  <body>
                    <iframe
                      id="tiktok-player"
                      src="https://www.tiktok.com/player/v1/$videoId?autoplay=0&controls=1&music_info=0&description=0"
                      allow="autoplay; fullscreen"
                      scrolling="no"
                    ></iframe>
                    <script>
                      const iframe = document.getElementById('tiktok-player');
                      let playerReady = false;
                      let pendingCommand = null;

                      const sendCommand = (type) => {
                        if (!iframe.contentWindow) return;
                        iframe.contentWindow.postMessage(
                          { 'x-tiktok-player': true, type: type },
                          '*'
                        );
                      };

                      const runCommand = (command) => {
                        if (!playerReady) {
                          pendingCommand = command;
                          return;
                        }

                        if (command === 'play') {
                          sendCommand('play');
                          pendingCommand = null;
                          return;
                        }

                        if (command === 'pause') {
                          sendCommand('pause');
                          pendingCommand = null;
                        }
                      };

                      window.CosmosTiktokPlayerCommand = runCommand;

                      window.addEventListener('message', (event) => {
                        const data = event.data;
                        if (!data || typeof data !== 'object' || !data['x-tiktok-player']) return;

                        if (data.type === 'onPlayerReady') {
                          playerReady = true;
                          window.CosmosTiktokPlayerBridge?.onPlaybackStateChange(5);
                          const cmd = pendingCommand;
                          if (cmd !== null) {
                            pendingCommand = null;
                            runCommand(cmd);
                          }
                          return;
                        }

                        if (data.type === 'onStateChange') {
                          window.CosmosTiktokPlayerBridge?.onPlaybackStateChange(data.value);
                        }
                      });
                    </script>
                  </body>
                </html>
            """.trimIndent()
    }
}
