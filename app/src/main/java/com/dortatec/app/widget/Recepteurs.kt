/*
 * Connects Android app-widget broadcasts to the Glance widgets. Each receiver only names the
 * GlanceAppWidget that renders for it.
 */
package com.dortatec.app.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Récepteur du widget trio (déclaré au manifeste avec `@xml/widget_trio`). */
class RecepteurWidgetTrio : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = WidgetTrio
}

/** Récepteurs du widget d'Actu, un par taille (`@xml/widget_actu`, `_grand`, `_petit`). */
class RecepteurWidgetActu : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = WidgetActu
}

/**
 * The three Actu receivers return the same WidgetActu object. They differ only in the manifest
 * entry each is declared with, and the layout follows the widget's actual size.
 */
class RecepteurWidgetActuGrand : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = WidgetActu
}

class RecepteurWidgetActuPetit : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = WidgetActu
}
