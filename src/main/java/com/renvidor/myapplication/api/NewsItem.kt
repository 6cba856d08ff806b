/*
 * One news entry from the news list; its currency and time may be absent.
 */
package com.renvidor.myapplication.api

data class NewsItem(
    val title: String,
    val currency: String?,
    val time: String?
)
