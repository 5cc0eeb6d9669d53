/*
 * Defines the four quick-action tabs, each with a lookup key, a label, a glyph icon and a theme
 * color; the companion maps a key string back to its tab.
 */
package cm.ict4u.zbilling.net.pos.ui.finance

import androidx.compose.ui.graphics.Color
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccent
import cm.ict4u.zbilling.net.pos.ui.theme.ZbDanger
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenMid
import cm.ict4u.zbilling.net.pos.ui.theme.ZbInfo

/**
 * Onglets des actions rapides : clé, libellé, icône et couleur de chaque flux.
 */
enum class QeTab(val key: String, val label: String, val icon: String, val color: Color) {
    Credit("credit", "Recettes", "↓", ZbGreenMid),
    Debit("debit", "Dépenses", "↑", ZbDanger),
    Wallet("wallet", "Portefeuilles", "◈", ZbInfo),
    Transfer("transfer", "Transferts", "⇄", ZbAccent);

    companion object {
        /**
         * Returns null for a null or unknown key; the match is exact and case-sensitive, so
         * "Credit" finds nothing.
         */
        fun of(key: String?): QeTab? = entries.firstOrNull { it.key == key }
    }
}
