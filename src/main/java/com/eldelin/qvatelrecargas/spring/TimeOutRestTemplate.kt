/*
 * Sets one limit, in milliseconds, on both connecting and reading, applied only when the
 * template's request factory is the default SimpleClientHttpRequestFactory.
 */
package com.eldelin.qvatelrecargas.spring

import org.springframework.http.client.SimpleClientHttpRequestFactory
import org.springframework.web.client.RestTemplate

class TimeOutRestTemplate(timeout: Int) : RestTemplate() {
    init {
        if (requestFactory is SimpleClientHttpRequestFactory) {
            (requestFactory as SimpleClientHttpRequestFactory).setConnectTimeout(timeout)
            (requestFactory as SimpleClientHttpRequestFactory).setReadTimeout(timeout)
        }
    }
}
