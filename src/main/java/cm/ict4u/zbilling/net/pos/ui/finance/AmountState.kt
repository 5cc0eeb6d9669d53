/*
 * Keeps a keypad-typed amount as observable Compose state, shifting digits in or out and capping
 * growth at 999,999,999.
 */
package cm.ict4u.zbilling.net.pos.ui.finance

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class AmountState(initial: Long = 0L) {
    var value: Long by mutableStateOf(initial)
        private set

    private val max = 999_999_999L

    fun digit(d: Int) {
        // Example: 12, then digit 5, gives 125; a result past the cap stays at 999,999,999.
        value = (value * 10 + d).coerceAtMost(max)
    }

    fun doubleZero() {
        value = (value * 100).coerceAtMost(max)
    }

    fun backspace() {
        value /= 10
    }

    fun set(amount: Long) {
        value = amount.coerceIn(0, max)
    }
}
