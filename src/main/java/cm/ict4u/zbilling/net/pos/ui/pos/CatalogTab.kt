/*
 * Builds the point-of-sale catalogue screen: a search field with a scan button, a scrolling row of
 * category pills, a section header, and the product list or grid. CatalogTab keeps no state of its
 * own. The caller supplies the query, the active filter and the cart, and receives every change
 * through onQueryChange, onFilterChange, onScan and onAdd. Filtering, per-category counts and cart
 * quantities are derived values, cached with remember and recomputed only when their inputs
 * change. The same Product rules are shared by the narrow row and the wide card: out-of-stock
 * items are dimmed and disabled, and the stock label is shown only when quantity is tracked.
 */
package cm.ict4u.zbilling.net.pos.ui.pos

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cm.ict4u.zbilling.net.pos.domain.model.CartItem
import cm.ict4u.zbilling.net.pos.domain.model.Category
import cm.ict4u.zbilling.net.pos.domain.model.Product
import cm.ict4u.zbilling.net.pos.ui.theme.SpaceMono
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccent
import cm.ict4u.zbilling.net.pos.ui.theme.ZbBorder
import cm.ict4u.zbilling.net.pos.ui.theme.ZbDangerDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenLight
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenMid
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenPale
import cm.ict4u.zbilling.net.pos.ui.theme.ZbText
import cm.ict4u.zbilling.net.pos.ui.theme.ZbTextMuted

import coil3.compose.AsyncImage

/** Filtre « articles populaires ». */
const val FilterPopular = "popular"

/** Filtre « tous les articles » (toutes catégories confondues). */
const val FilterAll = "all"

/** Seuil d'alerte stock faible. */
private const val LowStock = 3

/** Taille maximale d'une page du catalogue POS. */
private const val PageSize = 24

/** En dessous, le panneau n'a pas la place pour une grille multi-colonnes des produits. */
private val WideLayoutMinWidth = 600.dp

/** Un article dont le stock est suivi et épuisé est en rupture. */
fun Product.isOutOfStock(): Boolean = controlQty && stock <= 0.0

/**
 * Onglet Articles du POS : barre de recherche, filtres par catégorie et grille ou liste des produits.
 */
@Composable
fun CatalogTab(
  products: List<Product>,
  categories: List<Category>,
  cart: List<CartItem>,
  query: String,
  onQueryChange: (String) -> Unit,
  filter: String,
  onFilterChange: (String) -> Unit,
  emptyMessage: String,
  onScan: () -> Unit,
  onAdd: (Product) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Counts products per category UUID across the whole catalogue, not the filtered view. A product
  // listing two categories adds one to each, so the pill counts can add up to more than
  // products.size.
  val counts = remember(products) {
    products.flatMap { it.categoryUuids }.groupingBy { it }.eachCount()
  }
  // A query made only of spaces becomes empty here. The filter view is then shown, even though the
  // clear button in SearchField still appears.
  val q = query.trim()
  // The key is the trimmed q rather than query, so adding trailing spaces does not recompute the
  // list.
  val filtered = remember(products, q, filter) {
    when {
      // A search takes priority over the active filter, looks at every product, and is not capped
      // by PageSize. It matches case-insensitively on name, barcode or ref. Null barcode or ref
      // fields fail through the == true check.
      q.isNotEmpty() -> products.filter {
        it.name.contains(q, true) ||
          it.barcode?.contains(q, true) == true ||
          it.ref?.contains(q, true) == true
      }
      // Products with zero sales are still included when fewer than PageSize have sold. For
      // example, with 5 products sold in 30 days out of 40, the view shows those 5 first and then
      // 19 unsold ones.
      filter == FilterPopular -> products.sortedByDescending { it.sales30Days }.take(PageSize)
      // Only the first PageSize products are shown. With 30 products the "Tous" pill reads 30
      // while the header reads "24 ART.".
      filter == FilterAll -> products.take(PageSize)
      else -> products.filter { it.categoryUuids.contains(filter) }.take(PageSize)
    }
  }
  // Any filter value other than the two constants is treated as a category UUID. An unknown UUID
  // falls back to the "all" title, while the filtered list stays empty.
  val title = when {
    q.isNotEmpty() -> "Résultats"
    filter == FilterPopular -> "Articles populaires"
    filter != FilterAll -> categories.firstOrNull { it.uuid == filter }?.name ?: "Tous les articles"
    else -> "Tous les articles"
  }
  // quantité par produit déjà présente dans le panier, pour afficher le badge et l'état "in-cart"
  val cartMap = remember(cart) { cart.associate { it.product.uuid to it.quantity } }

  // The layout runs top to bottom: search row, category pills, divider, header, then a content
  // area that takes the remaining height through weight(1f).
  Column(modifier = modifier.fillMaxSize()) {
    // Barre de recherche + scanner de code-barres (le bouton vert).
    Row(
      modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 12.dp, vertical = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The text field takes all the width the fixed 42dp scan button leaves free.
      SearchField(query = query, onQueryChange = onQueryChange, modifier = Modifier.weight(1f))
      Box(
        modifier = Modifier.padding(start = 8.dp).size(42.dp).clip(CircleShape)
          .background(ZbGreenDark).clickable(onClick = onScan),
        contentAlignment = Alignment.Center,
      ) {
        Icon(PosIcons.barcode, "Scanner un code-barres", Modifier.size(22.dp), tint = Color.White)
      }
    }

    // Barre de catégories horizontale, scrollable.
    Row(
      modifier = Modifier.fillMaxWidth().background(Color.White)
        .horizontalScroll(rememberScrollState())
        .padding(start = 12.dp, end = 12.dp, bottom = 8.dp),
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // The popular pill shows no count, which FilterPill reads from count = null.
      FilterPill(label = "Populaires", count = null, selected = filter == FilterPopular,
        icon = PosIcons.fire, iconTint = ZbAccent, onClick = { onFilterChange(FilterPopular) })
      // The count is the full catalogue size, not the PageSize-capped list.
      FilterPill(label = "Tous", count = products.size, selected = filter == FilterAll,
        icon = PosIcons.grid, iconTint = ZbTextMuted, onClick = { onFilterChange(FilterAll) })
      for (category in categories) {
        val count = counts[category.uuid] ?: 0
        // Categories with no products get no pill at all.
        if (count > 0) {
          FilterPill(label = category.name, count = count, selected = filter == category.uuid,
            onClick = { onFilterChange(category.uuid) })
        }
      }
    }
    HorizontalDivider(color = ZbBorder)

    // En-tête de section.
    Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The fire icon follows the title: it appears only when the popular view is shown, not when
      // search results are shown.
      if (q.isEmpty() && filter == FilterPopular) {
        Icon(PosIcons.fire, null, modifier = Modifier.padding(end = 5.dp).size(13.dp), tint = ZbAccent)
      }
      Text(
        text = title.uppercase(),
        modifier = Modifier.weight(1f),
        color = ZbTextMuted,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 0.8.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      // Counts the items actually shown, after the search or the PageSize cap.
      Text(
        "${filtered.size} ART.",
        color = ZbTextMuted,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 0.8.sp,
      )
    }

    // The caller's emptyMessage covers both a search with no match and a filter with no products.
    if (filtered.isEmpty()) {
      Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
        Text(emptyMessage, color = ZbTextMuted, fontSize = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 32.dp))
      }
    } else {
      // Grille multi-colonnes si la place le permet, sinon liste en une colonne.
      BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
        // At 600dp or more, cards sit in columns at least 170dp wide. Below that width a
        // single-column list is used.
        if (maxWidth >= WideLayoutMinWidth) {
          LazyVerticalGrid(
            columns = GridCells.Adaptive(170.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
          ) {
            // Product UUIDs serve as lazy item keys, and Compose rejects duplicate keys. The list
            // must therefore not contain the same UUID twice.
            items(filtered.size, key = { filtered[it].uuid }) { index ->
              val p = filtered[index]
              // cartMap is built with associate, so if two cart lines share a product UUID, the
              // last line's quantity is the one shown.
              ProductCard(p, inCartQty = cartMap[p.uuid] ?: 0, onClick = { onAdd(p) })
            }
          }
        } else {
          LazyColumn(modifier = Modifier.fillMaxSize()) {
            items(filtered.size, key = { filtered[it].uuid }) { index ->
              val p = filtered[index]
              ProductRow(p, inCartQty = cartMap[p.uuid] ?: 0, onClick = { onAdd(p) })
            }
          }
        }
      }
    }
  }
}

/**
 * Champ de recherche : fond vert pâle et contour marqué, avec un bouton pour effacer la saisie.
 */
@Composable
private fun SearchField(query: String, onQueryChange: (String) -> Unit, modifier: Modifier = Modifier) {
  // The decoration box wraps the bare text field in the rounded pale surface. The text itself is
  // drawn wherever inner() is called.
  BasicTextField(
    value = query,
    onValueChange = onQueryChange,
    modifier = modifier,
    textStyle = TextStyle(color = ZbText, fontSize = 16.sp),
    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
    singleLine = true,
    cursorBrush = SolidColor(ZbGreenDark),
    decorationBox = { inner ->
      Surface(
        shape = RoundedCornerShape(24.dp),
        color = ZbGreenPale,
        border = BorderStroke(1.5.dp, ZbBorder),
      ) {
        Row(
          modifier = Modifier.height(42.dp).padding(start = 16.dp, end = 4.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The placeholder and inner() share a TopStart box, so the hint is drawn underneath the
          // cursor. The hint disappears as soon as query is non-empty.
          Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            if (query.isEmpty()) Text("Nom ou code barre…", color = ZbTextMuted, fontSize = 16.sp)
            inner()
          }
          // The clear button depends on the raw query, so it also appears when the query is only
          // whitespace.
          if (query.isNotEmpty()) {
            // Clearing goes through onQueryChange(""). The field itself holds no state, so the
            // caller must feed the empty value back.
            Box(
              modifier = Modifier.size(34.dp).clip(CircleShape).clickable { onQueryChange("") },
              contentAlignment = Alignment.Center,
            ) {
              Icon(PosIcons.close, "Effacer la recherche", Modifier.size(18.dp), tint = ZbTextMuted)
            }
          }
        }
      }
    },
  )
}

/** Pastille horizontale de la barre de catégories (sans compteur si `count` est null). */
@Composable
private fun FilterPill(
  label: String,
  count: Int?,
  selected: Boolean,
  icon: ImageVector? = null,
  iconTint: Color = ZbTextMuted,
  onClick: () -> Unit,
) {
  // Surface(onClick) makes the whole pill clickable. The selected pill inverts to a filled dark
  // green with white contents.
  Surface(
    onClick = onClick,
    shape = RoundedCornerShape(20.dp),
    color = if (selected) ZbGreenDark else Color.White,
    border = BorderStroke(1.5.dp, if (selected) ZbGreenDark else ZbBorder),
  ) {
    Row(
      modifier = Modifier.heightIn(min = 32.dp).padding(horizontal = 12.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      if (icon != null) {
        // The icon's own tint applies only while the pill is not selected. Once selected, the icon
        // turns white like the label.
        Icon(icon, null, modifier = Modifier.padding(end = 5.dp).size(13.dp), tint = if (selected) Color.White else iconTint)
      }
      Text(label, color = if (selected) Color.White else ZbText, fontSize = 12.sp,
        fontWeight = FontWeight.Bold, maxLines = 1)
      if (count != null) {
        // The count badge uses a translucent white fill when selected, so it stays visible on the
        // dark green background.
        Text(
          text = count.toString(),
          modifier = Modifier
            .padding(start = 6.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) Color.White.copy(alpha = 0.25f) else ZbGreenLight)
            .padding(horizontal = 6.dp, vertical = 1.dp),
          color = if (selected) Color.White else ZbTextMuted,
          fontSize = 10.sp,
          fontWeight = FontWeight.Bold,
        )
      }
    }
  }
}

/** Pastille "TOP" signalant un article vendu ces 30 derniers jours. */
@Composable
private fun TopBadge(modifier: Modifier = Modifier) {
  // Used by both ProductRow and ProductCard whenever sales30Days is above zero.
  Row(
    modifier = modifier.clip(RoundedCornerShape(20.dp)).background(ZbAccent).padding(horizontal = 6.dp, vertical = 2.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(PosIcons.fire, null, modifier = Modifier.padding(end = 2.dp).size(9.dp), tint = Color.White)
    Text("TOP", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 11.sp)
  }
}

/** Suivi de stock ("n en stock" / "Rupture"), partagé entre la liste et la grille. */
@Composable
private fun StockLabel(product: Product) {
  // Products without quantity tracking show no stock line at all, whatever their stock value.
  if (!product.controlQty) return
  // "Rupture" appears only when stock is 0.0 or below. Any positive stock is formatted and
  // labelled as in stock.
  val text = if (product.isOutOfStock()) "Rupture" else "${formatAmount(product.stock)} en stock"
  // The low-stock colour uses stock <= LowStock, so out-of-stock items are red too. A stock of 2.0
  // shows bold red, while 4.0 shows in the muted colour.
  Text(
    text,
    color = if (product.stock <= LowStock) ZbDangerDark else ZbTextMuted,
    fontSize = 11.sp,
    fontWeight = if (product.stock <= LowStock) FontWeight.Bold else FontWeight.Normal,
  )
}

/** Ligne de la liste (mode étroit). */
@Composable
internal fun ProductRow(product: Product, inCartQty: Int, onClick: () -> Unit) {
  // Any positive cart quantity switches the row to the pale background and replaces the add icon
  // with a count bubble.
  val inCart = inCartQty > 0
  // alpha is applied before clickable, so the whole row fades for out-of-stock items.
  // clickable(enabled = false) then drops the taps and the ripple.
  Row(
    modifier = Modifier.fillMaxWidth()
      .background(if (inCart) ZbGreenPale else Color.White)
      .alpha(if (product.isOutOfStock()) 0.45f else 1f)
      .clickable(enabled = !product.isOutOfStock(), onClick = onClick)
      .padding(horizontal = 14.dp, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    ProductSwatch(product.uuid, product.imageUrl)
    Column(modifier = Modifier.weight(1f).padding(start = 12.dp, end = 8.dp)) {
      // The name is trimmed before display and may wrap to two lines before ending in an ellipsis.
      Text(
        product.name.trim(),
        color = ZbText,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 18.sp,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
      )
      Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // The TOP badge and the ref share one line. When a product has neither, this row is empty.
        if (product.sales30Days > 0) TopBadge(Modifier.padding(end = 6.dp))
        val ref = product.ref
        if (ref != null) {
          Text(ref, color = ZbTextMuted, fontSize = 10.5.sp, fontFamily = SpaceMono, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
      }
    }
    Column(horizontalAlignment = Alignment.End) {
      // The price string comes from formatAmount passed through withCurrency with a 9sp argument,
      // as opposed to the literal FCFA suffix used by ProductCard.
      Text(withCurrency(formatAmount(product.price), 9.sp), color = ZbGreenDark, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
      StockLabel(product)
    }
    Box(
      modifier = Modifier.padding(start = 10.dp).size(30.dp).clip(CircleShape)
        .background(if (inCart) ZbGreenMid else ZbGreenLight),
      contentAlignment = Alignment.Center,
    ) {
      // Quantities above 99 collapse to "99+" in a smaller 10sp font so they fit the 30dp circle.
      // For example, 120 displays as "99+".
      if (inCart) Text("${if (inCartQty > 99) "99+" else inCartQty}", color = Color.White, fontSize = if (inCartQty > 99) 10.sp else 13.sp, fontWeight = FontWeight.ExtraBold)
      else Icon(PosIcons.add, "Ajouter", modifier = Modifier.size(18.dp), tint = ZbGreenDark)
    }
  }
}

/** Carte produit de la grille : partie image + titre + prix + stock, puis barre "Ajouter" en bas de la carte. */
@Composable
internal fun ProductCard(product: Product, inCartQty: Int, onClick: () -> Unit) {
  // The Surface takes enabled along with the dimming alpha, so a card for an out-of-stock item
  // neither responds to clicks nor invokes onAdd.
  Surface(
    onClick = onClick,
    modifier = Modifier.alpha(if (product.isOutOfStock()) 0.45f else 1f),
    enabled = !product.isOutOfStock(),
    shape = RoundedCornerShape(14.dp),
    color = Color.White,
    shadowElevation = 1.dp,
    border = BorderStroke(1.dp, ZbBorder),
  ) {
    Column {
      // The square box uses a grey fill and a white placeholder icon as the background layer. When
      // imageUrl is set, AsyncImage is drawn on top with Crop scaling and covers the placeholder.
      Box(
        modifier = Modifier.fillMaxWidth().aspectRatio(1f).background(Color(0xFFE2E8F0)),
        contentAlignment = Alignment.Center,
      ) {
        Icon(PosIcons.image, null, Modifier.fillMaxSize(0.5f), tint = Color.White)
        val imageUrl = product.imageUrl
        if (imageUrl != null) {
          AsyncImage(
            model = imageUrl,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
          )
        }
        // The TOP badge and the cart-quantity bubble are pinned to opposite top corners of the
        // image, so both can show at once.
        if (product.sales30Days > 0) TopBadge(Modifier.align(Alignment.TopStart).padding(8.dp))
        if (inCartQty > 0) {
          Box(
            modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).size(26.dp).clip(CircleShape)
              .background(ZbGreenDark),
            contentAlignment = Alignment.Center,
          ) {
            // Same 99+ cap as ProductRow, with 9sp rather than 10sp to fit the smaller 26dp
            // bubble.
            Text(
              text = "${if (inCartQty > 99) "99+" else inCartQty}",
              color = Color.White,
              fontSize = if (inCartQty > 99) 9.sp else 12.sp,
              fontWeight = FontWeight.ExtraBold,
            )
          }
        }
      }
      Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
        // minLines = 2 keeps short names at two lines high, so cards in a grid row line up.
        Text(
          product.name,
          color = ZbText,
          fontSize = 13.sp,
          fontWeight = FontWeight.Bold,
          lineHeight = 17.sp,
          overflow = TextOverflow.Ellipsis,
          maxLines = 2,
          minLines = 2,
        )
        // An empty string stands in for a missing ref, which keeps the line in place and the card
        // heights equal.
        Text(product.ref ?: "", color = ZbTextMuted, fontSize = 10.sp, fontFamily = SpaceMono, maxLines = 1)
        Text(
          "${formatAmount(product.price)} FCFA",
          color = ZbGreenDark,
          fontSize = 15.sp,
          fontWeight = FontWeight.ExtraBold,
          modifier = Modifier.padding(top = 4.dp),
        )
        // An empty 11sp Text occupies the stock line's space for products without tracking, again
        // keeping cards the same height.
        if (product.controlQty) StockLabel(product) else Text("", fontSize = 11.sp)
      }
      // The "Ajouter" bar is decoration only. Clicks anywhere on the card, this bar included, go
      // through the Surface's onClick.
      Row(
        modifier = Modifier.fillMaxWidth().background(ZbGreenDark).padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(PosIcons.add, null, modifier = Modifier.padding(end = 4.dp).size(16.dp), tint = Color.White)
        Text("Ajouter", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
      }
    }
  }
}
