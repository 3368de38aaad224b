/*
 * Response pairing the inherited result code with a list of per-item id, estado and fecha entries.
 */
package com.eldelin.qvatelrecargas.gson

class ApiBulkStatus(result: Int, val data: ArrayList<StatusData>): ApiResponse(result) {
    class StatusData(val id: String, val estado: String, val fecha: Long)
}
