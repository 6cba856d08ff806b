/*
 * Body of a news fetch: a success flag and its NewsItem entries.
 */
package com.renvidor.myapplication.api

data class NewsResponse(
    val success: Boolean,
    val news: List<NewsItem>
)
