package com.dortatec.app.ui

import com.dortatec.app.App

/** Marque l'onboarding comme fait. */
suspend fun marquerOnboarding(app: App) {
    // The flag lives in app.reglages on App, so it is shared app-wide rather than held by this
    // screen.
    app.reglages.onboardingFait()
}
