/*
 * Hands the context and Reglages unchanged to applique, adding no logic of its own.
 */
package com.dortatec.app.ui.ecrans

import android.content.Context

import com.dortatec.app.logique.ReglesSuivi

internal suspend fun appliquePermission(ctx: Context, d: ReglesSuivi.Reglages) {
                            applique(ctx, d)
                        }
