package cm.ict4u.zbilling.net.pos.domain.model

/**
 * Un transfert source→destination favori/récurrent.
 */
data class TransferFavorite(
    val srcUuid: String,
    val srcName: String,
    val dstUuid: String,
    val dstName: String,
    val count: Int,
    val lastAmount: Double,
)
