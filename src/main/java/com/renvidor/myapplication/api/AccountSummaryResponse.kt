package com.renvidor.myapplication.api

data class AccountSummaryResponse(
    val name: String?,
    val balance: Double?,
    val equity: Double?,
    val currency: String?
)
