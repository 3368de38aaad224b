/*
 * Open base for recharge responses, holding destino, an integer result code and estado, which both
 * subclasses share.
 */
package com.eldelin.qvatelrecargas.gson

open class ApiRechargeResponse(var destino: String, var result: Int, var estado: String)
