/*
 * Groups articles by their media string as a Kotlin Grouping, letting callers chain eachCount,
 * fold or aggregate lazily.
 */
package com.dortatec.app.ui.ecrans

import com.dortatec.app.donnees.Article

import kotlin.collections.Grouping

class GroupementParMedia(private val source: Iterable<Article>) : Grouping<Article, String> {
    override fun sourceIterator(): Iterator<Article> = source.iterator()

    override fun keyOf(element: Article): String = element.media
}
