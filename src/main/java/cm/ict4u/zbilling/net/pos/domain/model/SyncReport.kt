/*
 * Holds sent, rejected and remaining counts plus an optional blocker and message; every field
 * defaults to zero or null.
 */
package cm.ict4u.zbilling.net.pos.domain.model

data class SyncReport(
    val sent: Int = 0,
    val rejected: Int = 0,
    val remaining: Int = 0,
    val blocker: SyncBlocker? = null,
    val message: String? = null,
)
