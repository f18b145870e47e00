/*
 * Checks that PlaybackState.fromCode names the listed codes -1, 0, 1, 2, 3 and 5, and that an
 * unlisted code such as 4 becomes idle.
 */
package so.cosmos.tiktoklayer

import org.junit.Assert.assertEquals
import org.junit.Test

class PlaybackStateTest {
    @Test
    fun mapsEveryListedCodeAndTurnsOthersIdle() {
        val codes = listOf(-1, 0, 1, 2, 3, 5, 4)
        assertEquals(
            listOf("idle", "ended", "playing", "paused", "buffering", "ready", "idle"),
            codes.map { PlaybackState.fromCode(it).value },
        )
    }
}
