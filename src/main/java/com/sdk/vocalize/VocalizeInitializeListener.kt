/*
 * Callbacks for SDK initialization: the region list on success, otherwise an error message.
 */
package com.sdk.vocalize

import com.sdk.vocalize.models.StateModel

interface VocalizeInitializeListener {
    fun onInit(stateModels: ArrayList<StateModel>)
    fun onError(error: String)
}
