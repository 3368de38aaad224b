/*
 * Plain mutable holder for an action result: action name, date, id, integer success code and
 * status.
 */
package com.eldelin.qvatelrecargas.gson

class ActionCancel(var action: String, var date: Long, var id: String, var success: Int, var status: String) {
}
