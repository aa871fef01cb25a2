package com.dortatec.app.donnees

/** D'où vient la veille affichée. */
enum class Provenance {
    Embarquee,  // livrée avec l'app
    Cache,      // lue depuis le cache
    Reseau,     // reçue du réseau
}
