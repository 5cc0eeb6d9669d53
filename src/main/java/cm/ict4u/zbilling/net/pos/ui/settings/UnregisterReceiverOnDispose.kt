/*
 * Removes a USB permission receiver from its context when the Compose effect that owns it is
 * disposed.
 */
package cm.ict4u.zbilling.net.pos.ui.settings

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

/**
 * Désinscrit le [UsbPermissionReceiver] lorsque l'effet Compose est libéré.
 */
internal class UnregisterReceiverOnDispose(
    private val context: Context,
    private val receiver: UsbPermissionReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        // The context must be the one the receiver was registered on, because Android throws if
        // the receiver is not registered there.
        context.unregisterReceiver(receiver)
    }
}
