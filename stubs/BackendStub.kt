// Stand-in for the service's own backend (ApiService), which can't be had here. The licence server
// part refuses every key. Subscriptions are unpaid until a test's own markPaid call; signals and news
// get in only through a test's own calls, as the mentor's panel would post them. The chart scanner has
// no vision model: it counts green-dominant and red-dominant pixels of the posted image.
package stubs

import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO

object BackendStub : StubServer("backend.url") {
    private val paid = mutableSetOf<Pair<String, String>>()
    private val signals = mutableMapOf<String, MutableList<Map<String, Any?>>>()
    private val read = mutableSetOf<Pair<String, Int>>()
    private val news = mutableListOf<Map<String, String>>()

    @Synchronized fun markPaid(mentorId: String, email: String) { paid += mentorId to email }

    @Synchronized fun addSignal(license: String, id: Int, symbol: String, direction: String, time: String, sl: Double, tp: Double, lot: Double? = null) {
        signals.getOrPut(license) { mutableListOf() } += mapOf("id" to id, "symbol" to symbol, "direction" to direction, "time" to time, "sl" to sl, "tp" to tp, "lot" to lot)
    }

    @Synchronized fun isRead(license: String, id: Int) = (license to id) in read

    @Synchronized fun addNews(title: String, currency: String, time: String) {
        news += mapOf("title" to title, "currency" to currency, "time" to time)
    }

    override fun answer(method: String, path: String, query: Map<String, String>, body: String): Pair<Int, String> {
        val reply: Any = when (path) {
            "/api/public/check-subscription", "/admin/api/check_subscription.php", "/admin/api/subscription_status.php" ->
                mapOf("active" to ((query["admin_id"] to query["email"]) in paid))
            "/admin/api/check_status.php" -> mapOf("status" to if (paid.any { it.second == query["email"] }) "active" else "inactive")
            "/admin/api/validate_license.php" -> mapOf("success" to false, "status" to "invalid", "message" to "License key not recognised")
            "/admin/api/signals.php" -> if (method == "POST" && query["action"] == "read") {
                val request = gson.fromJson(body, Map::class.java)
                (request["signal_ids"] as List<*>).forEach { read += request["license"] as String to (it as Double).toInt() }
                mapOf("status" to "success", "message" to "marked read")
            } else {
                val license = query["key"].orEmpty()
                val unread = signals[license].orEmpty().filter { (license to it["id"]) !in read }
                mapOf("success" to true, "signals" to unread.take(query["limit"]?.toIntOrNull() ?: 10))
            }
            "/admin/api/news.php" -> mapOf("success" to true, "news" to news)
            "/admin/api/scanner.php" -> scan(gson.fromJson(body, Map::class.java))
            else -> return 404 to "not found"
        }
        return 200 to gson.toJson(reply)
    }

    private fun scan(request: Map<*, *>): Map<String, Any?> {
        val data = (request["image_data"] as? String).orEmpty().substringAfter("base64,")
        val image = runCatching { ImageIO.read(ByteArrayInputStream(Base64.getMimeDecoder().decode(data))) }.getOrNull()
            ?: return mapOf("success" to false, "error" to "The chart image could not be decoded")
        var green = 0
        var red = 0
        for (x in 0 until image.width) for (y in 0 until image.height) {
            val rgb = image.getRGB(x, y)
            val (r, g, b) = Triple(rgb shr 16 and 255, rgb shr 8 and 255, rgb and 255)
            if (g > r && g > b) green++ else if (r > g && r > b) red++
        }
        val direction = if (green > red) "BUY" else if (red > green) "SELL" else "NEUTRAL"
        val confidence = if (green + red == 0) 50 else (100 * maxOf(green, red) / (green + red)).coerceIn(1, 99)
        return mapOf(
            "success" to true, "direction" to direction, "confidence" to confidence,
            "symbol" to request["symbol"], "session" to request["session"],
            "analysis" to "$green green-dominant and $red red-dominant pixels of ${image.width * image.height}"
        )
    }
}
