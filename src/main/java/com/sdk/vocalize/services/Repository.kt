/*
 * Retrofit turns each method into an HTTP call to a path held in Constants and returns an RxJava
 * Observable of the Gson-parsed JSON. Nothing is sent until the Observable is subscribed.
 */
package com.sdk.vocalize.services

import com.sdk.vocalize.models.ApiResponse
import com.sdk.vocalize.models.InitData
import com.sdk.vocalize.models.SearchData
import com.sdk.vocalize.models.StateResponse
import com.sdk.vocalize.models.TermsData
import com.sdk.vocalize.utils.Constants
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The backend's and the state service's requests, made by Retrofit. */
interface Repository {
    @POST(Constants.url_device_new)
    fun registerDevice(@Body body: RequestBody): Observable<ApiResponse<Any>>

    @GET(Constants.url_check_terms)
    fun checkTerms(): Observable<ApiResponse<InitData>>

    @GET(Constants.url_get_terms)
    fun getTerms(): Observable<ApiResponse<TermsData>>

    @POST(Constants.url_terms_action)
    fun acceptTerms(): Observable<ApiResponse<Any>>

    @POST(Constants.url_search_new)
    fun searchText(@Body body: RequestBody): Observable<ApiResponse<SearchData>>

    /**
     * Unlike the others, this answer is a bare StateResponse, not wrapped in ApiResponse. The key
     * goes as a query parameter unless the caller passes one.
     */
    @GET(Constants.url_get_state)
    fun getState(@Query("key") key: String = Constants.key_state): Observable<StateResponse>
}
