/*
 * Names the player states sent to JS as strings and maps the numeric codes the embedded page
 * reports onto them.
 */
package so.cosmos.tiktoklayer

enum class PlaybackState(val value: String) {
    Buffering("buffering"),
    Ended("ended"),
    Idle("idle"),
    Paused("paused"),
    Playing("playing"),
    Ready("ready");

    companion object {
        /**
         * Any code not listed, such as 4, falls back to Idle, the same as -1. 5 is the code the
         * page script sends itself when the player is ready.
         */
        fun fromCode(code: Int): PlaybackState {
            return when (code) {
                -1 -> Idle
                0 -> Ended
                1 -> Playing
                2 -> Paused
                3 -> Buffering
                5 -> Ready
                else -> Idle
            }
        }
    }
}
