/*
 * Defines the app's fixed palette of fully opaque ARGB colors. Several of the green, text, danger
 * and background shades feed the Material color schemes in the theme.
 */
package cm.ict4u.zbilling.net.pos.ui.theme

import androidx.compose.ui.graphics.Color

val ZbGreenDark    = Color(0xFF005F2E)
val ZbGreenMid     = Color(0xFF1A7A42) // primary
val ZbGreenBright  = Color(0xFF59AE34)
val ZbGreenLight   = Color(0xFFE8F5E9)
val ZbGreenPale    = Color(0xFFF3FAF5)
val ZbAccent       = Color(0xFFF5A623) // jaune/ambre
val ZbAccentLight  = Color(0xFFFFF8ED)
val ZbDanger       = Color(0xFFE03E3E) // erreurs
val ZbText         = Color(0xFF1A2E1F)
val ZbTextMuted    = Color(0xFF6B7C70)
val ZbBorder       = Color(0xFFDDE8E1)
val ZbDangerDark = Color(0xFFC62828)
val ZbDangerLight = Color(0xFFFDECEA)

val ZbAccentDark = Color(0xFFC47D0E)
val ZbInfo = Color(0xFF1565C0)

/**
 * Used as the light scheme's background behind pages.
 */
val ZbPageBackground = Color(0xFFF5F7F5)
