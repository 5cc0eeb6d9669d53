/*
 * Pairs a nullable reference string with an offline flag.
 */
package cm.ict4u.zbilling.net.pos.data.repository

data class HoldResult(val reference: String?, val offline: Boolean)
