package com.dortatec.app.ui.ecrans

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** Aucun effet à la pause ni à la sortie. */
internal fun LifecycleResumePauseEffectScope.rienALaPause(): LifecyclePauseOrDisposeEffectResult =
    onPauseOrDispose { }
