package cm.ict4u.zbilling.net.pos.data.offline

import cm.ict4u.zbilling.net.pos.domain.model.SyncBlocker

/**
 * Arrêt de la synchronisation d'une file : nature du blocage ([blocker]) et message éventuel.
 */
data class QueueStop(val blocker: SyncBlocker, val message: String? = null)
