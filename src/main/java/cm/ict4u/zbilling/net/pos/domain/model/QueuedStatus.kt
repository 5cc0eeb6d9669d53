/*
 * Two states of a queued item: still waiting (Pending) or refused (Rejected).
 */
package cm.ict4u.zbilling.net.pos.domain.model

enum class QueuedStatus { Pending, Rejected }
