/*
 * Reports an outcome: success, or an error with its message.
 */
package com.sdk.vocalize

interface VocalizeListener {
    fun onSuccess()
    fun onError(error: String)
}
