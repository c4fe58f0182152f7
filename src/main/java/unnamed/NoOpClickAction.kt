/*
 * Click handler that does nothing, for slots that require one.
 */
package unnamed

/**
 * Fits any click slot; taps handed to it go nowhere.
 */
class NoOpClickAction : Function0<Unit> {
    override fun invoke() {
    }
}
