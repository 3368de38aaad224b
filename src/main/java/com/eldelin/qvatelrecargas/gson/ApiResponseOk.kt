/*
 * Response variant adding estado and an integer cantidad to the inherited result code.
 */
package com.eldelin.qvatelrecargas.gson

class ApiResponseOk(var estado: String, var cantidad: Int, result: Int) : ApiResponse(result)
