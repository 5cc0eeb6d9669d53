/*
 * Enumerates three states an offline sale can hold: Pending, Synced, Rejected.
 */
package cm.ict4u.zbilling.net.pos.domain.model

enum class OfflineSaleStatus { Pending, Synced, Rejected }
