/*
 * A toast; its nanoTime id usually keeps two identical messages unequal.
 */
package cm.ict4u.zbilling.net.pos.ui.pos

internal data class PosToast(
    val text: String,
    val isError: Boolean = false,
    val durationMs: Long = 1_800L,
    val id: Long = System.nanoTime()
)
