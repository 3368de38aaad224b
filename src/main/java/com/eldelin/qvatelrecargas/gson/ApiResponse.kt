/*
 * Open base holding only the integer result code that every response class here inherits.
 */
package com.eldelin.qvatelrecargas.gson

open class ApiResponse(var result: Int)
