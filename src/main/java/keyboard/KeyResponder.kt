/*
 * Handles a key event and reports through a callback whether it did.
 */
package keyboard

import android.view.KeyEvent
import keys.KeyHandledCallback

interface KeyResponder {
    fun handleEvent(event: KeyEvent, callback: KeyHandledCallback)
}
