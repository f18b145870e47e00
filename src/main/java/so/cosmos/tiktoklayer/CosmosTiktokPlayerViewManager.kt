/*
 * Exposes the WebView player to React Native as CosmosTiktokPlayer. The generated delegate routes
 * the videoId prop and the play and pause commands to the view. Each view is built with a listener
 * that turns playback-state changes into topPlaybackStateChange events, which JS receives as
 * onPlaybackStateChange. When a view is dropped, its WebView is destroyed before the base class
 * cleanup runs.
 */
package so.cosmos.tiktoklayer

import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.viewmanagers.CosmosTiktokPlayerManagerDelegate
import com.facebook.react.viewmanagers.CosmosTiktokPlayerManagerInterface

@ReactModule(name = CosmosTiktokPlayerViewManager.NAME)
class CosmosTiktokPlayerViewManager : SimpleViewManager<CosmosTiktokPlayerView>(), CosmosTiktokPlayerManagerInterface<CosmosTiktokPlayerView> {
    /**
     * Generated delegate that calls back into this manager's interface methods for props and
     * commands.
     */
    private val delegate: ViewManagerDelegate<CosmosTiktokPlayerView> = CosmosTiktokPlayerManagerDelegate(this)

    companion object {
        const val NAME = "CosmosTiktokPlayer"
    }

    override fun getDelegate(): ViewManagerDelegate<CosmosTiktokPlayerView> = delegate

    /**
     * Maps the event name returned by CosmosTiktokPlaybackEvent to the JS prop name; both strings
     * must match that class.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Map<String, String>> {
        return mapOf(
            "topPlaybackStateChange" to mapOf(
                "registrationName" to "onPlaybackStateChange",
            ),
        )
    }

    override fun getName(): String = NAME

    override fun createViewInstance(reactContext: ThemedReactContext): CosmosTiktokPlayerView {
        // Read once at creation; the listener captures it and uses it for every later event from
        // this view.
        val surfaceId = UIManagerHelper.getSurfaceId(reactContext)
        return CosmosTiktokPlayerView(reactContext) { view, playbackState ->
            emitPlaybackStateChange(reactContext, surfaceId, view, playbackState)
        }
    }

    override fun onDropViewInstance(view: CosmosTiktokPlayerView) {
        // Destroying first makes any posted callbacks from the page no-ops before React releases
        // the view.
        view.destroy()
        super.onDropViewInstance(view)
    }

    override fun pause(view: CosmosTiktokPlayerView) {
        view.pause()
    }

    override fun play(view: CosmosTiktokPlayerView) {
        view.play()
    }

    @ReactProp(name = "videoId")
    override fun setVideoId(view: CosmosTiktokPlayerView, value: String?) {
        view.setVideoId(value)
    }

    private fun emitPlaybackStateChange(
        reactContext: ThemedReactContext,
        surfaceId: Int,
        view: CosmosTiktokPlayerView,
        playbackState: PlaybackState,
    ) {
        // If no dispatcher is found for the view's tag, the state change is dropped without an
        // error.
        val dispatcher = UIManagerHelper
            .getEventDispatcherForReactTag(reactContext, view.id) ?: return

        dispatcher.dispatchEvent(
            CosmosTiktokPlaybackEvent(
                surfaceId = surfaceId,
                viewId = view.id,
                playbackState = playbackState.value,
            ),
        )
    }
}
