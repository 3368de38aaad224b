/*
 * Calls a remote recharge API over HTTP: it sends one recharge or a batch, cancels one, polls the
 * status of several, and fetches a report. Each function builds a fresh TimeOutRestTemplate, sends
 * the token with the request, and reads the body as a String. That lets it pick a result type by
 * inspecting the body before Gson parses it. A 200 body that signals an error becomes the matching
 * error type and any other 200 body becomes the success type, while any other status or any thrown
 * exception gives null. Calls share no state beyond the endpoint constants built once from
 * BASE_URL.
 */
package com.eldelin.qvatelrecargas.spring

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.eldelin.qvatelrecargas.Recarga
import com.eldelin.qvatelrecargas.gson.ApiBulkStatus
import com.eldelin.qvatelrecargas.gson.ApiRechargeResponse
import com.eldelin.qvatelrecargas.gson.ApiRechargeResponseError
import com.eldelin.qvatelrecargas.gson.ApiRechargeResponseOk
import com.eldelin.qvatelrecargas.gson.ApiReport
import com.eldelin.qvatelrecargas.gson.ApiResponse
import com.eldelin.qvatelrecargas.gson.ApiResponseError
import com.eldelin.qvatelrecargas.gson.ApiResponseOk
import com.eldelin.qvatelrecargas.utils.log
import java.util.regex.Pattern
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType
import org.springframework.http.converter.StringHttpMessageConverter
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter
import org.springframework.util.LinkedMultiValueMap
import org.springframework.util.MultiValueMap
import org.springframework.web.client.RestTemplate

/**
 * Milliseconds, passed to TimeOutRestTemplate as both the connect and the read limit.
 */
const val TIMEOUT = 20000

/**
 * The JVM system property recharge.api.url points the client at another server, such as a local
 * stand-in.
 */
val BASE_URL: String = System.getProperty("recharge.api.url") ?: "https://qvatel.com/api/recharge/"
val SEND_BULK_RECHARGE = BASE_URL + "send_bulk"
val SEND_RECHARGE = BASE_URL + "send"
val CANCEL_RECHARGE = BASE_URL + "cancel"
val GET_BULK_STATUS = BASE_URL + "bulk_status"
val GET_REPORT = BASE_URL + "report"


/**
 * Posts one recharge as a form and returns the error or success form of the response, or null on a
 * non-200 status or any exception.
 */
fun recharge(
    token: String,
    id: String,
    number: String,
    price: Float,
    label: String
): ApiRechargeResponse? {
    try {
        val map: MultiValueMap<String, String> = LinkedMultiValueMap()
        map.add("api_token", token)
        map.add("destino", number)
        // Float.toString writes the amount, so 10f goes out as 10.0.
        map.add("monto", price.toString())
        map.add("referencia", label)
        map.add("id", id)
        val headers = HttpHeaders()
        headers.contentType = MediaType.APPLICATION_FORM_URLENCODED
        val entity = HttpEntity(map, headers)
        val restTemplate: RestTemplate =
            TimeOutRestTemplate(TIMEOUT)
        restTemplate.messageConverters.add(MappingJackson2HttpMessageConverter())
        restTemplate.messageConverters.add(StringHttpMessageConverter())
        val response = restTemplate.postForEntity(SEND_RECHARGE, entity, String::class.java)
        if (response.statusCode.value() == 200) {
            // A 200 body with an "error" member is parsed as the error type and the success parse
            // is skipped; the word inside a label or a value doesn't count.
            if (JsonParser.parseString(response.body).asJsonObject.has("error")) {
                return Gson().fromJson(response.body, ApiRechargeResponseError::class.java)
            }
        }
        return when {
            response.statusCode.value() == 200
            -> {
                Gson().fromJson(
                    response.body,
                    ApiRechargeResponseOk::class.java
                )
            }
            else -> null
        }
    } catch (e: Exception) {
        // This catches network and timeout failures and 4xx and 5xx responses, which the default
        // RestTemplate error handler throws on. It also catches a body that isn't a JSON object,
        // since asJsonObject throws on one. All of these end as null.
        e.printStackTrace()
    }
    return null
}

/**
 * Sends many recharges in one form post, numbering each entry's fields by its index in the list.
 */
fun recharge(token: String, send: ArrayList<Recarga>): ApiResponse? {
    try {
        val map: MultiValueMap<String, String> = LinkedMultiValueMap()
        map.add("api_token", token)
        // For two entries the form holds phones[0][id], phones[0][destino], phones[0][monto] and
        // phones[0][referencia], then the same four keys with index 1; an empty list sends only
        // the token.
        for (i in 0 until send.size) {
            map.add("phones[$i][id]", send[i].id)
            map.add("phones[$i][destino]", send[i].number)
            map.add("phones[$i][monto]", send[i].price.toString())
            map.add("phones[$i][referencia]", send[i].label)
        }
        val headers = HttpHeaders()
        headers.contentType = MediaType.APPLICATION_FORM_URLENCODED
        val entity = HttpEntity(map, headers)
        val restTemplate: RestTemplate =
            TimeOutRestTemplate(TIMEOUT)
        val response = restTemplate.postForEntity(SEND_BULK_RECHARGE, entity, String::class.java)
        if (response.statusCode.value() == 200) {
            // The test is a substring match on the raw text, so the word anywhere in the body, a
            // reference label included, selects the error type; a null body throws here and ends
            // as null.
            if (response.body!!.contains("error")) {
                return Gson().fromJson(response.body, ApiResponseError::class.java)
            }
        }
        return when {
            response.statusCode.value() == 200
            -> {
                Gson().fromJson(
                    response.body,
                    ApiResponseOk::class.java
                )
            }
            else -> null
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}

/**
 * Asks for the status of several recharges by id in a single GET; with no ids it returns an error
 * with code 0 and sends nothing.
 */
fun statusBulk(token: String, ids: ArrayList<String>): ApiResponse? {
    if (ids.isEmpty()) {
        return ApiResponseError("No hay nada que actualizar", 0)
    }
    try {
        var url =
            "$GET_BULK_STATUS?api_token=$token"
        for (i in 0 until ids.size) {
            // With token T and ids 7 and 9 the URL ends in
            // ?api_token=T&id_recarga[]=7&id_recarga[]=9; each id is also logged.
            url +=  "&id_recarga[]=${ids[i]}"
            log(ids[i])
        }
        val headers = HttpHeaders()
        headers.contentType = MediaType.APPLICATION_FORM_URLENCODED
        // A GET carries no body, so the entity only supplies the headers.
        val entity = HttpEntity(null, headers)
        val restTemplate: RestTemplate =
            TimeOutRestTemplate(TIMEOUT)
        val response = restTemplate.exchange(url, HttpMethod.GET, entity, String::class.java)
        if (response.statusCode.value() == 200) {
            if (response.body!!.contains("error")) {
                return Gson().fromJson(response.body, ApiResponseError::class.java)
            }
        }
        return when {
            response.statusCode.value() == 200
            -> {
                Gson().fromJson(
                    response.body,
                    ApiBulkStatus::class.java
                )
            }
            else -> null
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}

/**
 * Cancels one recharge by id; a 200 body without the word error is parsed as the plain ApiResponse
 * type.
 */
fun cancelRecharge(token: String, id: String): ApiResponse? {
    try {
        val map: MultiValueMap<String, String> = LinkedMultiValueMap()
        map.add("api_token", token)
        map.add("id_recarga", id)
        val headers = HttpHeaders()
        headers.contentType = MediaType.APPLICATION_FORM_URLENCODED
        val entity = HttpEntity(map, headers)
        val restTemplate: RestTemplate =
            TimeOutRestTemplate(TIMEOUT)
        val response = restTemplate.postForEntity(CANCEL_RECHARGE, entity, String::class.java)
        if (response.statusCode.value() == 200) {
            if (response.body!!.contains("error")) {
                return Gson().fromJson(response.body, ApiResponseError::class.java)
            }
        }
        return when {
            response.statusCode.value() == 200
            -> {
                Gson().fromJson(
                    response.body,
                    ApiResponse::class.java
                )
            }
            else -> null
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}

/**
 * Fetches the report with the token in the query string; a 200 list goes through parseJsonArray
 * rather than straight to Gson.
 */
fun getReport(token: String): ApiResponse? {
    try {
        val url =
            "$GET_REPORT?api_token=$token"
        val headers = HttpHeaders()
        headers.contentType = MediaType.APPLICATION_FORM_URLENCODED
        val entity = HttpEntity(null, headers)
        val restTemplate: RestTemplate =
            TimeOutRestTemplate(TIMEOUT)
        val response = restTemplate.exchange(url, HttpMethod.GET, entity, String::class.java)
        if (response.statusCode.value() == 200) {
            // A report is a list, an error an object with an "error" member, so a label holding
            // the word doesn't turn a report into an error.
            if (JsonParser.parseString(response.body).let { it.isJsonObject && it.asJsonObject.has("error") }
            ) {
                return Gson().fromJson(
                    response.body,
                   ApiResponseError::class.java
                )
            }
        }
        return when {
            response.statusCode.value() == 200
            -> {
                return parseJsonArray(response.body!!)
            }
            else -> null
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}

// Takes everything from the first '{' to the last '}' and wraps it as the "data" array of a report.
private fun parseJsonArray(jsonString: String): ApiResponse? {
    // Braces are swapped for placeholder tokens so the greedy group can span from the first
    // opening token to the last closing one; the tokens turn back into braces once the wrapper is
    // built.
    val regex = "(%847;.*%849;)"
    val pattern = Pattern.compile(regex)
    val s = jsonString.replace("{", "%847;").replace("}", "%849;")
    val myMatcher = pattern.matcher(s)
    val gson =  Gson()
    // A body with no brace, such as the empty list "[]", gives a report with no rows.
    val rows = if (myMatcher.find()) myMatcher.group(1) else ""

    // For the body [{"a":1},{"a":2}] the rows are {"a":1},{"a":2} and Gson parses
    // {"result":1,"data":[{"a":1},{"a":2}]}; result is always 1 here, whatever the server sent
    // outside the braces.
    return gson.fromJson(("{\"result\":1,\"data\":[$rows]}").replace("%847;", "{").replace("%849;", "}"), ApiReport::class.java)
}
