// Stand-in for the recharge web API that spring/SpringController.kt calls and that can't be reached from here:
// an HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver), written from what the client sends and
// parses. It checks the token, keeps the recharges it accepted under the id the client sends, and answers
// send, send_bulk, cancel, bulk_status and report from them. The far end's work (a recharge done or failed)
// is set with setState, its failures with unreachable and outage.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder

class RechargeApiServer(private val token: String, url: String = System.getProperty("recharge.api.url")) {

    class Recharge(val id: String, val number: String, val amount: Int, val reference: String, var state: String) {
        val date = System.currentTimeMillis() / 1000
    }

    /** Accepted recharges by id, in arrival order. */
    val recharges = LinkedHashMap<String, Recharge>()
    /** Calls received, by endpoint name. */
    val calls = ArrayList<String>()
    /** Numbers the far end can't reach for now: a send to one fails with 503. */
    val unreachable = HashSet<String>()
    /** While set, the service is out: every call with the right token is refused with this error text. */
    @Volatile var outage: String? = null

    private val base = URI(url)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", base.port), 0)
    private val gson = Gson()

    init {
        server.createContext(base.path) { exchange -> exchange.use { handle(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    @Synchronized
    fun setState(id: String, state: String) {
        recharges.getValue(id).state = state
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val action = exchange.requestURI.path.removePrefix(base.path)
        val params = parse(if (exchange.requestMethod == "POST") String(exchange.requestBody.readBytes()) else exchange.requestURI.rawQuery)
        calls.add(action)
        if (params["api_token"]?.firstOrNull() != token)
            return reply(exchange, 401, mapOf("result" to 0, "error" to "Token no válido"))
        outage?.let { return reply(exchange, 200, mapOf("result" to 0, "error" to it)) }
        if (action == "send" && params.one("destino") in unreachable)
            return reply(exchange, 503, mapOf("result" to 0, "error" to "Destino no disponible"))
        val answer: Any = when (action) {
            "send" -> send(params.one("id"), params.one("destino"), params.one("monto"), params.one("referencia"))
            "send_bulk" -> sendBulk(params)
            "cancel" -> cancel(params.one("id_recarga"))
            "bulk_status" -> mapOf("result" to 1, "data" to (params["id_recarga[]"] ?: emptyList()).mapNotNull { recharges[it] }
                .map { mapOf("id" to it.id, "estado" to it.state, "fecha" to it.date) })
            // The client reads the report as a bare array of rows.
            "report" -> recharges.values.map {
                mapOf("id" to it.id, "destino" to "+53" + it.number, "referencia" to it.reference, "monto" to it.amount,
                    "fecha" to it.date, "estado" to it.state)
            }
            else -> return reply(exchange, 404, mapOf("result" to 0, "error" to "No existe $action"))
        }
        reply(exchange, 200, answer)
    }

    private fun send(id: String, number: String, amount: String, reference: String): Map<String, Any> {
        if (!number.matches(Regex("5\\d{7}")))
            return mapOf("result" to 0, "destino" to number, "estado" to "Fallida", "error" to "Número no válido: $number")
        recharges[id] = Recharge(id, number, amount.toDouble().toInt(), reference, "Pendiente")
        return mapOf("result" to 1, "id_recarga" to id, "destino" to number, "estado" to "Pendiente")
    }

    private fun sendBulk(params: Map<String, List<String>>): Map<String, Any> {
        var count = 0
        while (params.containsKey("phones[$count][id]")) {
            val number = params.one("phones[$count][destino]")
            val state = if (number.matches(Regex("5\\d{7}"))) "Pendiente" else "Fallida"
            val id = params.one("phones[$count][id]")
            recharges[id] = Recharge(id, number, params.one("phones[$count][monto]").toDouble().toInt(),
                params.one("phones[$count][referencia]"), state)
            count++
        }
        return mapOf("result" to 1, "estado" to "Pendiente", "cantidad" to count)
    }

    private fun cancel(id: String): Map<String, Any> {
        val recharge = recharges[id]
        if (recharge == null || recharge.state !in listOf("Pendiente", "Programada"))
            return mapOf("result" to 0, "error" to "No se puede cancelar $id")
        recharges.remove(id)
        return mapOf("result" to 1)
    }

    private fun Map<String, List<String>>.one(name: String) = this[name]?.firstOrNull() ?: ""

    private fun parse(form: String?): Map<String, List<String>> =
        (form ?: "").split('&').filter { it.isNotEmpty() }.map { it.split('=', limit = 2) }
            .groupBy({ URLDecoder.decode(it[0], "UTF-8") }, { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") })

    private fun reply(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
