/*
 * Answer to a subscription check; active may be missing from the reply, which gives null.
 */
package com.renvidor.myapplication.api

data class SubscriptionResponse(
    val active: Boolean?
)
