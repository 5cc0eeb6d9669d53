/*
 * Provides three composable text lambdas for the offline sales screen: a back arrow glyph in the
 * theme's onBackground colour at 26sp, and two bold 12.5sp labels for retry and receipt buttons.
 */
package cm.ict4u.zbilling.net.pos.ui.offline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val backArrowText: @Composable () -> Unit = {
    Text(
        text = "‹",
        color = MaterialTheme.colorScheme.onBackground,
        fontSize = 26.sp
    )
}

/**
 * The RowScope receiver matches the content slot of a Material 3 Button, so this lambda and the
 * next can be passed directly as button content.
 */
internal val retryButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Réessayer",
        fontSize = 12.5.sp,
        fontWeight = FontWeight.Bold
    )
}

internal val receiptButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "🖨  Reçu",
        fontSize = 12.5.sp,
        fontWeight = FontWeight.Bold
    )
}
