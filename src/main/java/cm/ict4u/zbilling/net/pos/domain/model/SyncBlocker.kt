package cm.ict4u.zbilling.net.pos.domain.model

/** Pourquoi la synchronisation ne peut pas avancer. */
enum class SyncBlocker { Offline, NeedsSession, NeedsLogin, ServerError }
