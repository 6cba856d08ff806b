// Stand-in for the MetaTrader 5 REST gateway (MtApiService), which can't be had here. It knows only the
// accounts that a test's own addAccount call adds, and records the orders it is sent.
package stubs

import java.util.UUID

object MtGatewayStub : StubServer("mt.url") {
    data class Account(val password: String, val server: String, val name: String, val balance: Double, val currency: String)
    data class Order(val ticket: Int, val symbol: String, val operation: String, val volume: Double, val sl: Double, val tp: Double, val comment: String)

    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, String>()
    val orders = mutableListOf<Order>()

    @Synchronized fun addAccount(login: String, password: String, server: String, name: String, balance: Double, currency: String) {
        accounts[login] = Account(password, server, name, balance, currency)
    }

    override fun answer(method: String, path: String, query: Map<String, String>, body: String): Pair<Int, String> {
        val account = tokens[query["id"]]?.let { accounts[it] }
        // Equity is always reported equal to balance, and neither value changes with the orders
        // recorded here, whereas in MetaTrader 5 an account's equity also counts the floating
        // profit or loss of its open positions.
        return when (path) {
            "/Connect" -> {
                val login = query["user"].orEmpty()
                if (accounts[login]?.let { it.password == query["password"] && it.server == query["server"] } == true) {
                    200 to UUID.randomUUID().toString().also { tokens[it] = login }
                } else 200 to "error: invalid login, password or server"
            }
            "/AccountSummary" -> if (account == null) 404 to "error: unknown token"
                else 200 to gson.toJson(mapOf("name" to account.name, "balance" to account.balance, "equity" to account.balance, "currency" to account.currency))
            "/OrderSend" -> {
                val volume = query["volume"]?.toDoubleOrNull() ?: 0.0
                if (account == null || volume <= 0) 200 to "error: unknown token or volume not above 0"
                else 200 to gson.toJson(Order(orders.size + 1, query["symbol"].orEmpty(), query["operation"].orEmpty(), volume,
                    query["stoploss"]?.toDoubleOrNull() ?: 0.0, query["takeprofit"]?.toDoubleOrNull() ?: 0.0, query["comment"].orEmpty()).also { orders += it })
            }
            else -> 404 to "not found"
        }
    }
}
