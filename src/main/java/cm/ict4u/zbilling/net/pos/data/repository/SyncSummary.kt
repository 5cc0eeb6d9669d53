/*
 * Counts from a product sync: total products, new or updated, removed.
 */
package cm.ict4u.zbilling.net.pos.data.repository

data class SyncSummary(val productCount: Int, val newOrUpdated: Int, val removed: Int)
