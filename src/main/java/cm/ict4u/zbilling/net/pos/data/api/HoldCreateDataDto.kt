package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

// ── Hold ─────────────────────────────────────────────────────

@Serializable
data class HoldCreateDataDto(
    val uuid: String,
    val reference: String?,
)
