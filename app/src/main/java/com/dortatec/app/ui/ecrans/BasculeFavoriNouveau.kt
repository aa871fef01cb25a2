package com.dortatec.app.ui.ecrans

import com.dortatec.app.App
import com.dortatec.app.donnees.NouveauModele

/** Bascule le favori de ce modèle (persistance). */
internal suspend fun basculeFavoriNouveau(modele: NouveauModele) {
                    // Only the model's id reaches the settings; its other fields are not used.
                    App.instance.reglages.basculeFavori(modele.id)
                }
