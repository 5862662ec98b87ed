/*
 * Builds Repository instances from Retrofit with Gson and RxJava2 adapters. The backend one has an
 * interceptor that adds the app's keys, type and a device id to every request; the state one uses
 * a bare client. Each provide call builds a new client and Retrofit. The device id comes from
 * shared preferences, so Vocalize.context must be set before the first backend request.
 */
package com.sdk.vocalize.services

import android.content.Context
import com.sdk.vocalize.Vocalize
import com.sdk.vocalize.utils.Constants
import java.util.UUID
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object RepositoryProvider {
    fun provideRepository() = create(Constants.base_url, OkHttpClient.Builder().addInterceptor {
        // The backend knows the app by its keys and the device by an id made once and kept.
        it.proceed(it.request().newBuilder()
                .header("app_id", Constants.app_id)
                .header("app_secret", Constants.app_secret)
                .header("type", Constants.type)
                .header(Constants.pref_device_id, deviceId())
                .build())
    }.build())

    fun provideStateRepository() = create(Constants.state_url, OkHttpClient())

    private fun create(baseUrl: String, client: OkHttpClient): Repository = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(Repository::class.java)

    /**
     * Interceptors run on OkHttp threads. Without the lock, two first requests could both miss the
     * preference and send different ids. The preference key also serves as the header name.
     */
    @Synchronized
    private fun deviceId(): String {
        val preferences = Vocalize.context.getSharedPreferences(Constants.pref_name, Context.MODE_PRIVATE)
        return preferences.getString(Constants.pref_device_id, null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString(Constants.pref_device_id, it).apply() }
    }
}
