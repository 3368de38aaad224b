/*
 * Response variant pairing the inherited result code with an error message string.
 */
package com.eldelin.qvatelrecargas.gson

class ApiResponseError(var error: String, result: Int) : ApiResponse(result)
