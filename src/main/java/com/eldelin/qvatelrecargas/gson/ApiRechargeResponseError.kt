/*
 * Recharge response variant that adds an error string to the shared destino, result and estado
 * fields.
 */
package com.eldelin.qvatelrecargas.gson

class ApiRechargeResponseError(destino: String, result: Int, estado: String, var error: String) : ApiRechargeResponse(destino, result, estado)
