/*
 * No-argument callback that passes the task's id to ui.nav.classement each time it is invoked.
 */
package com.dortatec.app.ui.ecrans

import com.dortatec.app.donnees.Tache
import com.dortatec.app.ui.Ui

internal class ClassementTache(private val ui: Ui, private val t: Tache) : () -> Unit {
    override fun invoke() { ui.nav.classement(t.id) }
}
