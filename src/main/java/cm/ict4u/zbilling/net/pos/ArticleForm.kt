/*
 * Serializable navigation key carrying a shop UUID and a product UUID that defaults to null.
 */
package cm.ict4u.zbilling.net.pos

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class ArticleForm(val shopUuid: String, val productUuid: String? = null): NavKey
