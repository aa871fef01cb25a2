/*
 * Application subclass that, at process start, publishes itself as instance, builds the repository
 * and settings store, and creates three notification channels, so code outside any screen can
 * reach them.
 */
package com.dortatec.app

import android.app.Application
import com.dortatec.app.donnees.Depot
import com.dortatec.app.donnees.MagasinReglages
import com.dortatec.app.fond.Planification
import com.dortatec.app.fond.PlanificationAlertes
import com.dortatec.app.fond.SuiviFond

/** Instance unique, accessible au-delà des écrans. */
class App : Application() {
    lateinit var depot: Depot
        private set
    lateinit var reglages: MagasinReglages
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        depot = Depot(this)
        reglages = MagasinReglages(this)
        Planification.creeCanal(this)
        PlanificationAlertes.creeCanal(this)
        SuiviFond.creeCanal(this)
    }

    companion object {
        /**
         * Reading this before onCreate has run throws UninitializedPropertyAccessException.
         */
        lateinit var instance: App
            private set
    }
}
