package cm.ict4u.zbilling.net.pos.ui.holds

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cm.ict4u.zbilling.net.pos.data.repository.SalesRepository
import cm.ict4u.zbilling.net.pos.domain.model.HeldSale
import cm.ict4u.zbilling.net.pos.domain.model.HeldSaleDetail
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterManager
import cm.ict4u.zbilling.net.pos.hardware.printer.ProFormaReceipt

import kotlinx.coroutines.CoroutineScope

/** Content of one row of the held sales list: the hold row followed by a divider. */
class HoldItemContent(private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val salesRepository: SalesRepository,
    private val shopUuid: String,
    private val onResumed: (HeldSaleDetail) -> Unit,
    private val companyName: String,
    private val shopName: String,
    private val operatorName: String,
    private val printerManager: PrinterManager,
    private val busyUuid: MutableState<String?>,
    private val message: MutableState<String?>,
    private val preview: MutableState<ProFormaReceipt?>,
    private val isPrinting: MutableState<Boolean?>,
    private val messageIsError: MutableState<Boolean?>,
    private val isLoading: MutableState<Boolean?>,
    private val holds: MutableState<List<HeldSale?>?>,
    private val pendingDelete: MutableState<HeldSale?>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(lazyItemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty: Int
        // When the caller has not already reported whether lazyItemScope changed, the composer is
        // asked: 4 means changed, 2 means same.
        if (changed and 6 == 0) {
            dirty = changed or if (composer.changed(lazyItemScope)) 4 else 2
        } else {
            dirty = changed
        }
        // The index is handled the same way: 32 means changed, 16 means same.
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The row is skipped only when the masked bits equal 146, which requires both inputs to be
        // reported unchanged. Otherwise the body runs.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Throws ClassCastException when the item at index is not a HeldSale, including when
            // it is null.
            val hold = items.get(index) as HeldSale
            composer.startReplaceGroup(1519131916)
            sourceInformation(composer, "CN(hold)*244@10753L38,245@10830L36,246@10906L37,247@10984L24,241@10606L429,249@11100L11,249@11060L80:HoldListScreen.kt#7jzi3")
            // A row shows as busy when its uuid equals the current busy uuid.
            val isBusy = currentBusyUuid(busyUuid) == hold.uuid

            // Each callback is remembered and only rebuilt when one of its captured inputs changes.
            sourceInformationMarkerStart(composer, -228086201, "CC(remember):HoldListScreen.kt#9igjgp")
            // Non-short-circuit `or` makes every changed call run on every pass. With `||`, later
            // calls could be skipped, and the composer's slot reads would drift out of step.
            val resumeChanged = composer.changedInstance(scope) or composer.changedInstance(salesRepository) or
                composer.changed(shopUuid) or composer.changed(onResumed) or composer.changed(companyName) or
                composer.changed(shopName) or composer.changed(operatorName) or
                composer.changedInstance(printerManager) or composer.changed(hold)
            // The rememberedValue reads must happen in the same order on every composition,
            // because each one takes the next slot.
            var onResume = composer.rememberedValue()
            if (resumeChanged || onResume === Composer.Empty) {
                // The lambda captures hold.uuid, so the action targets this hold even if the list
                // is reordered.
                onResume = {
                    openHold(scope, busyUuid, message, salesRepository, shopUuid, onResumed, companyName, shopName, operatorName, preview, isPrinting, printerManager, messageIsError, isLoading, holds, hold.uuid, HoldAction.Resume)
                }
                composer.updateRememberedValue(onResume)
            }
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -228083739, "CC(remember):HoldListScreen.kt#9igjgp")
            val showChanged = composer.changedInstance(scope) or composer.changedInstance(salesRepository) or
                composer.changed(shopUuid) or composer.changed(onResumed) or composer.changed(companyName) or
                composer.changed(shopName) or composer.changed(operatorName) or
                composer.changedInstance(printerManager) or composer.changed(hold)
            var onShow = composer.rememberedValue()
            if (showChanged || onShow === Composer.Empty) {
                onShow = {
                    openHold(scope, busyUuid, message, salesRepository, shopUuid, onResumed, companyName, shopName, operatorName, preview, isPrinting, printerManager, messageIsError, isLoading, holds, hold.uuid, HoldAction.Show)
                }
                composer.updateRememberedValue(onShow)
            }
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -228081306, "CC(remember):HoldListScreen.kt#9igjgp")
            val printChanged = composer.changedInstance(scope) or composer.changedInstance(salesRepository) or
                composer.changed(shopUuid) or composer.changed(onResumed) or composer.changed(companyName) or
                composer.changed(shopName) or composer.changed(operatorName) or
                composer.changedInstance(printerManager) or composer.changed(hold)
            var onPrint = composer.rememberedValue()
            if (printChanged || onPrint === Composer.Empty) {
                onPrint = {
                    openHold(scope, busyUuid, message, salesRepository, shopUuid, onResumed, companyName, shopName, operatorName, preview, isPrinting, printerManager, messageIsError, isLoading, holds, hold.uuid, HoldAction.Print)
                }
                composer.updateRememberedValue(onPrint)
            }
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -228078823, "CC(remember):HoldListScreen.kt#9igjgp")
            // Only hold is checked, so this lambda is rebuilt only when the hold itself changes.
            val deleteChanged = composer.changed(hold)
            var onDelete = composer.rememberedValue()
            if (deleteChanged || onDelete === Composer.Empty) {
                onDelete = { setPendingDelete(pendingDelete, hold) }
                composer.updateRememberedValue(onDelete)
            }
            sourceInformationMarkerEnd(composer)

            // These casts rely on each slot holding the lambda stored above it.
            HoldRow(hold, isBusy, onResume as () -> Unit, onShow as () -> Unit, onPrint as () -> Unit, onDelete as () -> Unit, composer, 0)
            // The divider uses the theme outline colour at 12% opacity.
            HorizontalDivider(Modifier, 0.dp, MaterialTheme.getColorScheme(composer, MaterialTheme.`$stable`).outline.copy(alpha = 0.12f), composer, 0, 3)
            // This must pair with startReplaceGroup above; otherwise the group structure breaks.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps the row's previous content when the inputs are unchanged.
            composer.skipToGroupEnd()
        }
    }
}
