package cm.ict4u.zbilling.net.pos.hardware

import android.os.Build

/**
 * Nom lisible du terminal physique, récupéré automatiquement via l'API Android
 * (`Build.MANUFACTURER` + `Build.MODEL`).
 *
 * Exemple : marque « VKM » + modèle « TC07P Max » → « VKM TC07P Max ».
 *
 * - Pas de doublon si le modèle contient déjà la marque (« Sunmi X30 » → « Sunmi X30 »).
 * - Si `MANUFACTURER` est vide → retourne juste `MODEL`.
 * - Trimming pour éviter les espaces résiduels visibles dans l'UI.
 */
fun terminalName(): String {
    val brand = Build.MANUFACTURER.trim()
    val model = Build.MODEL.trim()
    if (brand.isEmpty()) return model
    // The prefix match ignores case: brand "SUNMI" with model "Sunmi X30" gives "Sunmi X30". The
    // trim drops the trailing space when the model is empty.
    return if (model.startsWith(brand, ignoreCase = true)) model else "$brand $model".trim()
}
