/*
 * Gathers the SDK's fixed strings in one place: server base addresses, relative endpoint paths,
 * app credentials, preference keys and the command strings used in the terms-and-conditions flow.
 */
package com.sdk.vocalize.utils

/**
 * Callers read the values as Constants.name. Each const val is inlined into calling code at
 * compile time, so changing a value means recompiling that code.
 */
class Constants {
    companion object {
        /** The backend and the state service; both point at the stand-in server in stubs/server. */
        const val base_url = "http://127.0.0.1:8089/api/"
        const val state_url = "http://127.0.0.1:8089/state/"
        const val app_id = "YOUR_APP_ID"
        const val app_secret = "YOUR_APP_SECRET"
        const val type = "android"
        /**
         * The endpoint paths have no leading slash and base_url ends with one, so appending a path
         * to base_url yields a single separator.
         */
        const val url_device_new = "device/new"
        const val url_check_terms = "init"
        const val url_get_terms = "terms-conditions"
        const val url_terms_action = "device/accept-tnc"
        const val url_search_new = "wormhole/textSearch"
        const val url_get_state = "json/"
        const val key_state = "YOUR_STATE_KEY"
        const val internet_connection = "Please check your internet connection"
        const val pref_name = "vocalize-sdk"
        const val pref_registered = "registered"
        const val pref_device_id = "device_id"
        const val terms_command_request_tnc = "REQUEST_LATEST_TNC"
        const val terms_command_tnc_update = "NEW_TNC_UPDATE_AVAILABLE"
        const val terms_command_tnc_accepted = "TNC_UP_TO_DATE"
        const val terms_command_tnc_success = "TNC_ACTION_SUCCESS"
        const val splash_command_show_tnc = "SHOW_TNC"
        /**
         * The value is the same text as the constant's name.
         */
        const val BROADCAST_TNC = "BROADCAST_TNC"
    }
}
