/*
 * Recharge response variant that adds an id_recarga string to the shared destino, result and
 * estado fields.
 */
package com.eldelin.qvatelrecargas.gson

class ApiRechargeResponseOk(var id_recarga: String, destino: String, result: Int, estado: String) : ApiRechargeResponse(destino, result, estado)
