/*
 * Response pairing the inherited result code with a list of report entries, each giving id,
 * destino, referencia, monto, fecha and estado.
 */
package com.eldelin.qvatelrecargas.gson

class ApiReport(result: Int, val data: ArrayList<ReportNumber>) : ApiResponse(result) {
    class ReportNumber(val id: String, val destino: String, val referencia: String, val monto: Int, val fecha: Long, val estado: String)
}
