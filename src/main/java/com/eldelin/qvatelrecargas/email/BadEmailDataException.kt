/*
 * Signals bad or empty credentials as an IOException with a fixed message.
 */
package com.eldelin.qvatelrecargas.email

import java.io.IOException

class BadEmailDataException : IOException("Bad or empty credentials")
