package cm.ict4u.zbilling.net.pos.ui.holds

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import cm.ict4u.zbilling.net.pos.domain.model.HeldSale

/** Content of one row of the held sales list: the hold row followed by a divider. */
internal class HoldItemContent(
    private val items: List<HeldSale>,
    private val currentBusyUuid: String?,
    private val openHold: (uuid: String, action: HoldAction) -> Unit,
    private val setPendingDelete: (HeldSale) -> Unit,
) {

    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val hold = items[index]
        // A row shows as busy when its uuid equals the current busy uuid.
        val isBusy = currentBusyUuid == hold.uuid
        // The lambdas capture hold.uuid, so the action targets this hold even if the list is
        // reordered.
        HoldRow(
            hold = hold,
            busy = isBusy,
            onResume = { openHold(hold.uuid, HoldAction.Resume) },
            onShow = { openHold(hold.uuid, HoldAction.Show) },
            onPrint = { openHold(hold.uuid, HoldAction.Print) },
            onDelete = { setPendingDelete(hold) },
        )
        // The divider uses the theme outline colour at 12% opacity.
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f))
    }
}
