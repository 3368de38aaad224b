/*
 * Callback that passes a number and its loaded recharge list.
 */
package com.eldelin.qvatelrecargas.adapters

import com.eldelin.qvatelrecargas.Recarga

import java.util.ArrayList

interface OnInfoLoaded {
    fun infoLoaded(num: String, info: ArrayList<Recarga>)
}
