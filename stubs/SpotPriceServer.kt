/*
 * A stand-in for the spot-price API, which can't be had here. It serves what SpotPriceClient asks
 * for: GET <baseUrl>?area=SE1..SE4 with the X-Api-Key header gives a JSON list of SpotPrice, that
 * area's price for every whole hour of the current day in Swedish time, each date written as
 * DateUtils.formatUTC writes it. A wrong or missing key and an unknown area are refused.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

class SpotPriceServer(baseUrl: String, private val apiKey: String) {
    private val uri = URI(baseUrl)
    private val server = HttpServer.create(InetSocketAddress(uri.host, uri.port), 0)

    init {
        server.createContext(uri.path) { exchange -> exchange.use { answer(it) } }
    }

    fun start(): SpotPriceServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val area = (exchange.requestURI.rawQuery ?: "").split("&")
            .map { it.split("=", limit = 2) }
            .firstOrNull { it[0] == "area" }
            ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }
        val (status, body) = when {
            exchange.requestHeaders.getFirst("X-Api-Key") != apiKey -> 401 to """{"error":"invalid API key"}"""
            area !in BASE_PRICES -> 404 to """{"error":"unknown area"}"""
            else -> 200 to todaysPrices(area!!)
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun todaysPrices(area: String): String {
        val start = LocalDate.now(SWEDISH_ZONE).atStartOfDay(SWEDISH_ZONE)
        val end = start.plusDays(1)
        // Hours are counted on the instant line, so a day with a clock change has 23 or 25 of them.
        return generateSequence(start) { it.plusHours(1) }
            .takeWhile { it.isBefore(end) }
            .joinToString(",", "[", "]") {
                """{"date":"${UTC_FORMAT.format(it)}","value":${price(area, it.hour)}}"""
            }
    }

    companion object {
        private val SWEDISH_ZONE: ZoneId = ZoneId.of("Europe/Stockholm")
        private val UTC_FORMAT: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).withZone(ZoneOffset.UTC)

        /** The night price of each area in kr/kWh; each hour of the day adds three öre. */
        private val BASE_PRICES = mapOf("SE1" to 0.21, "SE2" to 0.27, "SE3" to 0.84, "SE4" to 1.12)

        /** The area's price at the given hour of the Swedish day. */
        fun price(area: String, hour: Int): Double = Math.round((BASE_PRICES.getValue(area) + 0.03 * hour) * 100) / 100.0
    }
}
