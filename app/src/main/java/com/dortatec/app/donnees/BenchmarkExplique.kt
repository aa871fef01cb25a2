package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/** Un benchmark expliqué d'une tâche. Aucun champ n'en est lu. */
@Serializable
class BenchmarkExplique
