// Stand-in for the POS REST server (see PosStubServer.kt): shops, POS users, login/logout/me, and
// the catalogue (categories, products, images, incremental sync).
package cm.ict4u.zbilling.net.pos.stubs

import cm.ict4u.zbilling.net.pos.data.api.CategoriesDataDto
import cm.ict4u.zbilling.net.pos.data.api.CategoryDto
import cm.ict4u.zbilling.net.pos.data.api.LoginDataDto
import cm.ict4u.zbilling.net.pos.data.api.LoginRequest
import cm.ict4u.zbilling.net.pos.data.api.MeDataDto
import cm.ict4u.zbilling.net.pos.data.api.PosUserDto
import cm.ict4u.zbilling.net.pos.data.api.PosUsersDataDto
import cm.ict4u.zbilling.net.pos.data.api.ProductItemDataDto
import cm.ict4u.zbilling.net.pos.data.api.ProductSyncDataDto
import cm.ict4u.zbilling.net.pos.data.api.ProductSyncItemDto
import cm.ict4u.zbilling.net.pos.data.api.ProductWriteRequest
import cm.ict4u.zbilling.net.pos.data.api.ShopDto
import cm.ict4u.zbilling.net.pos.data.api.UserDto
import java.time.Instant
import java.time.temporal.ChronoUnit

internal fun PosStubServer.authRoutes() {
    // The shop is found by the code typed on the first screen, or by its uuid (the app does both).
    route("GET", "api/pos/shops/{uuid}", auth = false) {
        val code = params.getValue("uuid")
        if (!code.equals(st.shop.code, ignoreCase = true) && code != st.shop.uuid) {
            throw PosStubError(404, "shop_not_found", "Code boutique introuvable.")
        }
        ok(ShopDto.serializer(), st.shopDto())
    }
    route("GET", "api/pos/shops/{uuid}/pos-users", auth = false) {
        if (params["uuid"] != st.shop.uuid) throw PosStubError(404, "shop_not_found", "Boutique introuvable.")
        ok(PosUsersDataDto.serializer(), PosUsersDataDto(st.users.map { PosUserDto(it.uuid, it.fullname, it.seed.role) }))
    }
    route("POST", "api/pos/auth/login", auth = false) {
        val req = body(LoginRequest.serializer())
        if (req.shopUuid != st.shop.uuid) throw PosStubError(404, "shop_not_found", "Boutique introuvable.")
        val user = st.user(req.posUserUuid) ?: throw PosStubError(404, "user_not_found", "Utilisateur inconnu dans cette boutique.")
        if (req.pin != user.seed.pin) throw PosStubError(422, "invalid_pin", "Code PIN incorrect.")
        val token = PosStubState.newUuid().replace("-", "") + PosStubState.newUuid().replace("-", "")
        st.tokens[token] = user.uuid
        ok(LoginDataDto.serializer(), LoginDataDto(token, userDto(user), st.shopDto()))
    }
    route("POST", "api/pos/auth/logout") {
        st.tokens.remove(headers("Authorization")!!.removePrefix("Bearer").trim())
        done()
    }
    route("GET", "api/pos/me") { ok(MeDataDto.serializer(), MeDataDto(userDto(user), st.company)) }
}

private fun userDto(u: PosStubState.User) = UserDto(u.uuid, u.fullname, u.seed.canConfirmInvoices)

internal fun PosStubServer.catalogRoutes() {
    // Without all=1, only the categories that hold at least one article.
    route("GET", "api/pos/categories") {
        shop(q("shop_id"))
        val used = st.products.filter { it.deletedAt == null }.flatMap { it.categoryUuids }.toSet()
        val list = if (q("all") == "1") st.categories else st.categories.filter { it.uuid in used }
        ok(CategoriesDataDto.serializer(), CategoriesDataDto(list))
    }
    // Changed articles since updated_since (all without it), and the uuids deleted since then.
    route("GET", "api/pos/products/sync") {
        shop(q("shop_id"))
        val since = q("updated_since")?.let { PosStubState.parseDate(it).toInstant() }
        val now = Instant.now()
        val items = st.products.filter { it.deletedAt == null && (since == null || !it.updatedAt.isBefore(since)) }
        val deleted = if (since == null) emptyList() else st.products.filter { it.deletedAt?.isBefore(since) == false }.map { it.uuid }
        ok(ProductSyncDataDto.serializer(), ProductSyncDataDto(now.truncatedTo(ChronoUnit.MILLIS).toString(), items.map { productDto(it) }, deleted))
    }
    route("POST", "api/pos/products") {
        val req = body(ProductWriteRequest.serializer())
        shop(req.shopUuid)
        val p = PosStubState.Product(PosStubState.newUuid(), PosStubState.newUuid(), "", null, null, 0.0, null, false, 0.0, emptyList())
        write(p, req, creating = true)
        st.products += p
        ok(ProductItemDataDto.serializer(), ProductItemDataDto(productDto(p)), 201)
    }
    route("PUT", "api/pos/products/{uuid}") {
        val req = body(ProductWriteRequest.serializer())
        shop(req.shopUuid)
        val p = st.product(params["uuid"]) ?: throw PosStubError(404, "product_not_found", "Article introuvable.")
        write(p, req, creating = false)
        ok(ProductItemDataDto.serializer(), ProductItemDataDto(productDto(p)))
    }
    route("DELETE", "api/pos/products/{uuid}") {
        shop(q("shop_id"))
        val p = st.product(params["uuid"]) ?: throw PosStubError(404, "product_not_found", "Article introuvable.")
        p.deletedAt = Instant.now()
        done()
    }
    route("POST", "api/pos/products/{uuid}/image") {
        val parts = multipart(this)
        shop(parts["shop_id"]?.second?.decodeToString())
        val p = st.product(params["uuid"]) ?: throw PosStubError(404, "product_not_found", "Article introuvable.")
        val (type, bytes) = parts["image"]?.takeIf { it.second.isNotEmpty() }
            ?: throw PosStubError(422, "image_required", "Image manquante.")
        p.image = bytes
        p.imageType = type ?: "image/jpeg"
        p.imageVersion++
        p.updatedAt = Instant.now()
        ok(ProductItemDataDto.serializer(), ProductItemDataDto(productDto(p)))
    }
    // The image loader fetches image_url with or without the token.
    route("GET", "api/pos/products/{uuid}/image", auth = false) {
        val p = st.products.firstOrNull { it.uuid == params["uuid"] }
        val bytes = p?.image ?: throw PosStubError(404, "image_not_found", "Pas d'image pour cet article.")
        PosStubReply(200, p.imageType, bytes)
    }
}

private fun PosStubCall.productDto(p: PosStubState.Product): ProductSyncItemDto {
    val since = Instant.now().minus(30, ChronoUnit.DAYS)
    val sold = st.sales.filter { PosStubState.parseDate(it.date).toInstant().isAfter(since) }
        .sumOf { s -> s.lines.filter { it.itemUuid == p.uuid }.sumOf { it.qty } }
    return ProductSyncItemDto(
        uuid = p.uuid, productUuid = p.productUuid, name = p.name, ref = p.ref, barcode = p.barcode, price = p.price,
        controlQty = p.controlQty, stock = p.stock, sales30Days = sold,
        imageUrl = p.image?.let { "${baseUrl}api/pos/products/${p.uuid}/image?v=${p.imageVersion}" },
        categoryUuids = p.categoryUuids,
    )
}

/** Applies a create/update body: null fields stay as they are; new category names are created. */
private fun PosStubCall.write(p: PosStubState.Product, req: ProductWriteRequest, creating: Boolean) {
    val name = req.name?.trim() ?: p.name
    val price = req.price ?: p.price
    if (name.isEmpty()) throw PosStubError(422, "name_required", "Le nom de l'article est obligatoire.")
    if ((creating && req.price == null) || price < 0) throw PosStubError(422, "invalid_price", "Prix de vente invalide.")
    val barcode = req.barcode?.trim()?.ifEmpty { null } ?: p.barcode.takeIf { req.barcode == null }
    if (barcode != null && st.products.any { it.barcode == barcode && it.uuid != p.uuid && it.deletedAt == null }) {
        throw PosStubError(422, "barcode_taken", "Ce code-barres est déjà utilisé par un autre article.")
    }
    val known = req.categoryUuids?.onEach { id ->
        if (st.categories.none { it.uuid == id }) throw PosStubError(422, "unknown_category", "Catégorie inconnue : $id.")
    } ?: p.categoryUuids.takeIf { req.categoryNames == null } ?: emptyList()
    val created = req.categoryNames.orEmpty().map { it.trim() }.filter { it.isNotEmpty() }.map { n ->
        st.categories.firstOrNull { it.name.equals(n, ignoreCase = true) }?.uuid
            ?: CategoryDto(PosStubState.newUuid(), n).also { st.categories += it }.uuid
    }
    p.name = name
    p.price = price
    p.barcode = barcode
    p.ref = req.ref?.trim()?.ifEmpty { null } ?: p.ref
    p.buyPrice = req.buyPrice ?: p.buyPrice
    p.controlQty = req.controlQty ?: p.controlQty
    p.categoryUuids = (known + created).distinct()
    p.updatedAt = Instant.now()
}

/** Minimal multipart/form-data reader: part name to (content type, bytes). */
private fun multipart(call: PosStubCall): Map<String, Pair<String?, ByteArray>> {
    // Takes everything after boundary= as the boundary, with surrounding quotes trimmed. A
    // standard multipart reader instead parses the boundary as one parameter of the Content-Type
    // header among others.
    val boundary = call.headers("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        ?.takeIf { it.isNotEmpty() } ?: throw PosStubError(422, "invalid_body", "Corps multipart attendu.")
    val text = String(call.body, Charsets.ISO_8859_1)
    // Splits the body on --boundary wherever it appears, whereas the multipart standard only
    // recognises a delimiter at the start of a line. The preamble and the closing piece have no
    // name header, so they are dropped.
    return text.split("--$boundary").mapNotNull { part ->
        val head = part.substringBefore("\r\n\r\n", "")
        val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
        val type = Regex("Content-Type:\\s*(\\S+)", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1)
        name to (type to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
    }.toMap()
}
