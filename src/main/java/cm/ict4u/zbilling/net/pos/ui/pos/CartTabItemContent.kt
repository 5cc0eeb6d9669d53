package cm.ict4u.zbilling.net.pos.ui.pos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import cm.ict4u.zbilling.net.pos.domain.model.CartItem
import cm.ict4u.zbilling.net.pos.domain.model.Product
import cm.ict4u.zbilling.net.pos.ui.theme.zbGreenLight

class CartTabItemContent(
    private val items: List<CartItem>,
    private val onIncrement: (Product) -> Unit,
    private val onDecrement: (Product) -> Unit,
    private val onRemove: (Product) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 1–2 hold the scope's change state. Zero means unknown, so the composer is asked: 4
        // marks changed, 2 unchanged.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // Bits 5–6 do the same for the index: 32 means changed, 16 unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip the row when neither the scope nor the index changed
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Throws if index is outside items.
            val cartItem = items[index]
            composer.startReplaceGroup(-1864460242)
            sourceInformation(
                composer,
                "CN(item)*134@6398L29,135@6467L29,136@6533L26,132@6313L269,138@6603L39:CartTab.kt#256ewr"
            )

            sourceInformationMarkerStart(composer, -198688791, "CC(remember):CartTab.kt#9igjgp")
            // The three remembered slots are read in this fixed order. Each handler is rebuilt
            // only when its callback or the cart item instance changes, so a tap never acts on an
            // old product.
            val incrementChanged = composer.changed(onIncrement) or composer.changedInstance(cartItem)
            var onIncrement1 = composer.rememberedValue()
            if (incrementChanged || onIncrement1 === Composer.Empty) {
                onIncrement1 = { onIncrement(cartItem.product) }
                composer.updateRememberedValue(onIncrement1)
            }
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -198686583, "CC(remember):CartTab.kt#9igjgp")
            val decrementChanged = composer.changed(onDecrement) or composer.changedInstance(cartItem)
            var onDecrement1 = composer.rememberedValue()
            if (decrementChanged || onDecrement1 === Composer.Empty) {
                onDecrement1 = { onDecrement(cartItem.product) }
                composer.updateRememberedValue(onDecrement1)
            }
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -198684474, "CC(remember):CartTab.kt#9igjgp")
            val removeChanged = composer.changed(onRemove) or composer.changedInstance(cartItem)
            var onRemove1 = composer.rememberedValue()
            if (removeChanged || onRemove1 === Composer.Empty) {
                onRemove1 = { onRemove(cartItem.product) }
                composer.updateRememberedValue(onRemove1)
            }
            sourceInformationMarkerEnd(composer)

            // The casts hold because each slot only ever stores a no-argument lambda.
            @Suppress("UNCHECKED_CAST")
            CartLine(
                cartItem,
                onIncrement1 as () -> Unit,
                onDecrement1 as () -> Unit,
                onRemove1 as () -> Unit,
                composer,
                0
            )
            // Drawn after every line, including the last.
            HorizontalDivider(color = zbGreenLight, composer = composer, changed = 0)
            // Must close the group opened above before returning.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Keeps the row emitted last time when neither input changed.
        composer.skipToGroupEnd()
    }
}
