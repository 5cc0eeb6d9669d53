package cm.ict4u.zbilling.net.pos.domain.model

import java.text.Normalizer
import java.util.Locale

/**
 * Normalisation canonique d'un libelle.
 *  - supprime les diacritiques (NFD, marques combinantes retirees) ;
 *  - range les espaces multiples ;
 *  - supprime les espaces de bord ;
 *  - met en majuscules.
 */
fun normalizeLabel(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
        .replace(Regex("\\s+"), " ")
        .trim()
        .uppercase(Locale.ROOT)
