package com.sdk.vocalize.models

/** The backend's answer; `data` depends on the request, `staticStates` comes with the terms check. */
class ApiResponse<T>(
    val statusCode: Int,
    val command: String,
    val msg: String,
    val data: T,
    val staticStates: StaticStates?
)

class StaticStates(val states: ArrayList<StateModel>)

class StateModel(val name: String, val abbreviation: String)

class InitData(val app_version: AppVersion)

class AppVersion(val android_version: String)

class TermsData(val terms: String)

class SearchData(val type: String, val url: String)

/** The state service's answer for the caller's address. */
class StateResponse(val status: String, val region: String, val regionName: String)
