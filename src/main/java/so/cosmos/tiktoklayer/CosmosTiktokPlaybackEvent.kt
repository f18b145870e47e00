/*
 * Carries one playback-state string from the native player to JS under the event name that the
 * view manager maps to onPlaybackStateChange. Coalescing is off, so every state change is
 * delivered instead of being merged.
 */
package so.cosmos.tiktoklayer

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

class CosmosTiktokPlaybackEvent(
    surfaceId: Int,
    viewId: Int,
    private val playbackState: String,
) : Event<CosmosTiktokPlaybackEvent>(surfaceId, viewId) {
    override fun getEventName(): String = "topPlaybackStateChange"

    override fun canCoalesce(): Boolean = false

    override fun getEventData(): WritableMap {
        return Arguments.createMap().apply {
            putString("state", playbackState)
        }
    }
}
