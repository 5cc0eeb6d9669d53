package cm.ict4u.zbilling.net.pos.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

// ============================================================
// ROOM — Métadonnée de sync (une ligne par shop)
// ============================================================

@Entity(tableName = "sync_metadata")
data class SyncMetadataEntity(
    @PrimaryKey val shopUuid: String,
    val lastSyncedAt: String,
    val productCount: Int
)
