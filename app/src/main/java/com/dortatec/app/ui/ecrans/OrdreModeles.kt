package com.dortatec.app.ui.ecrans

import com.dortatec.app.ui.Ui

/** Ordre d'affichage des modèles : alphabétique, par nom affiché, à défaut par identifiant. */
internal fun ordreModeles(ui: Ui): Comparator<String> =
                compareBy { ui.modeles[it]?.nom ?: it }
