/*
 * Singleton entry point that registers the device once, checks the terms status and app version,
 * then fetches the user's region before reporting readiness. initialize stores the context,
 * creates the shared CompositeDisposable and registers a receiver; it and the receiver both run
 * the same path: registerDevice (first run only) leads to checkTerms. checkTerms either calls
 * getState, which ends in onInit, or opens TermsActivity. searchKeyword sends a search that
 * includes the stored region abbreviation and opens a web page or a call. initialize must run
 * before any other call, because context and the initialize listener are lateinit.
 */
package com.sdk.vocalize

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.util.Log
import com.sdk.vocalize.models.StateModel
import com.sdk.vocalize.services.Repository
import com.sdk.vocalize.services.RepositoryProvider
import com.sdk.vocalize.terms.TermsActivity
import com.sdk.vocalize.utils.Constants
import com.sdk.vocalize.utils.getAppVersion
import com.sdk.vocalize.utils.isConnected
import com.vocalizemysite.vocalize.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.net.SocketTimeoutException
import java.util.concurrent.TimeoutException
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.HttpException

/**
 * The object keeps a Context in a static field for its whole lifetime, so that lint warning is
 * suppressed.
 */
@SuppressLint("StaticFieldLeak")
object Vocalize {

    /**
     * Null before initialize and after reset; every request is added to it so reset can cancel
     * them all. While it is null, the ?.add call skips its argument, so no request is even built
     * or subscribed.
     */
    private var compositeDisposable: CompositeDisposable? = null
    private var repository: Repository = RepositoryProvider.provideRepository()
    /**
     * Used only by getState; every other request goes through repository.
     */
    private var repositoryState: Repository = RepositoryProvider.provideStateRepository()
    /**
     * Set by searchKeyword; reading it before a search throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var vocalizeListener: VocalizeListener
    lateinit var context: Context
    /**
     * Reruns the registration-or-terms flow each time the Constants.BROADCAST_TNC broadcast
     * arrives.
     */
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            context?.let {
                if (!checkRegistered()) {
                    registerDevice()
                } else {
                    checkTerms()
                }
            }
        }
    }
    /**
     * Receives onInit and every error routed through updateObservers, including search failures
     * that reach handleError.
     */
    private lateinit var vocalizeInitializeListener: VocalizeInitializeListener
    private var state = ""
    /**
     * Stays empty until getState succeeds, so searches made earlier send an empty state.
     */
    private var abbreviation = ""
    /**
     * Replaced only when checkTerms sees a matching app version, then passed to onInit.
     */
    private var stateModels = ArrayList<StateModel>()

    fun initialize(context: Context, vocalizeInitializeListener: VocalizeInitializeListener) {
        this.context = context
        // A repeated initialize without reset keeps the existing container instead of replacing
        // it.
        compositeDisposable = compositeDisposable ?: CompositeDisposable()
        // The exported flag argument exists from API 33; NOT_EXPORTED keeps broadcasts from other
        // apps away from the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.applicationContext.registerReceiver(mReceiver, IntentFilter(Constants.BROADCAST_TNC), Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.applicationContext.registerReceiver(mReceiver, IntentFilter(Constants.BROADCAST_TNC))
        }
        // Must be set before the next step, because a missing connection reports an error
        // synchronously through this listener.
        this.vocalizeInitializeListener = vocalizeInitializeListener
        if (!checkRegistered()) {
            registerDevice()
        } else {
            checkTerms()
        }
    }

    fun searchKeyword(data: Uri?, listener: VocalizeListener) {
        this.vocalizeListener = listener
        // A missing parameter or a null Uri sends an empty search text.
        val featureName = (data?.getQueryParameter("featureName") ?: "")
        Log.e("Ressssullllttttttttt", featureName)
        // Only one leading slash is removed: "/contact" becomes "contact", "//x" becomes "/x".
        networkSearchText(if (featureName.startsWith("/")) featureName.substring(1) else featureName)
    }

    private fun networkSearchText(text: String) {
        if (context.isConnected()) {
            // Work runs on the IO scheduler and results arrive on the main thread, where listener
            // callbacks and startActivity run.
            compositeDisposable?.add(repository.searchText(getRequestBody(text))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        when (it.statusCode) {
                            200 -> {
                                // onSuccess fires for any 200 response, even when the type is
                                // neither "url" nor "telephone" and nothing is opened.
                                vocalizeListener.onSuccess()
                                when (it.data.type) {
                                    "url" -> {
                                        openUrl(it.data.url)
                                    }
                                    "telephone" -> {
                                        openDialer(it.data.url)
                                    }
                                }
                            }
                            else -> {
                                // For non-200 responses, the command field is passed as the error
                                // text.
                                vocalizeListener.onError(it.command)
                            }
                        }
                    }, {
                        handleError(it)
                    }))
        } else {
            vocalizeListener.onError(Constants.internet_connection)
        }
    }


    private fun getState() {
        if (context.isConnected()) {
            compositeDisposable?.add(repositoryState.getState()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        when (it.status) {
                            "success" -> {
                                // On success the region is stored, and abbreviation feeds later
                                // search bodies.
                                state = it.regionName
                                abbreviation = it.region
                                vocalizeInitializeListener.onInit(stateModels)
                            }
                            else -> {
                                updateObservers(context.getString(R.string.error_common))
                            }
                        }
                    }, {
                        handleError(it)
                    }))

        } else {
            updateObservers(Constants.internet_connection)
        }
    }


    private fun getRequestBody(text: String): RequestBody {
        val dataJson = JSONObject()
        dataJson.put("searchText", text)
        // Example: search "contact" before getState yields {"searchText":"contact","state":""},
        // sent with a text/plain media type.
        dataJson.put("state", abbreviation)
        return RequestBody
                .create(MediaType.parse("text/plain"), dataJson.toString())
    }


    internal fun checkTerms() {
        if (context.isConnected()) {
            compositeDisposable?.add(repository.checkTerms()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        when (it.statusCode) {
                            200 -> {
                                // A version mismatch with this app's version skips the command
                                // handling and reports the server message.
                                if (it.data.app_version.android_version.equals(getAppVersion(), ignoreCase = true)) {
                                    // A missing states list throws inside the success consumer;
                                    // RxJava turns that into an error, so handleError reports the
                                    // common error.
                                    stateModels = it.staticStates?.states
                                            ?: throw NullPointerException()
                                    // Accepted leads to a region fetch, a request shows terms, and
                                    // an update shows terms with the "updated" extra; any other
                                    // command reports the message.
                                    when (it.command) {
                                        Constants.terms_command_tnc_accepted -> {
                                            launchIntent(0, 0)
                                        }
                                        Constants.terms_command_request_tnc -> {
                                            launchIntent(1, 0)
                                        }
                                        Constants.terms_command_tnc_update -> {
                                            launchIntent(1, 1)
                                        }
                                        else -> {
                                            updateObservers(it.msg)
                                        }
                                    }
                                } else {
                                    updateObservers(it.msg)
                                }
                            }
                            else -> {
                                updateObservers(it.msg)
                            }
                        }
                    }, {
                        handleError(it)
                    }))
        } else {
            updateObservers(context.getString(R.string.error_no_connection))
        }
    }

    internal fun handleError(error: Throwable?) {
        // Only one level is unwrapped: a wrapper around a SocketTimeoutException reports the
        // server-connection error, and the wrapper's own type is ignored.
        val cause = error?.cause ?: error
        when (cause) {
            is TimeoutException -> {
                updateObservers(context.getString(R.string.error_connection_timeout))
            }
            is SocketTimeoutException -> {
                updateObservers(context.getString(R.string.error_server_connection))
            }
            is HttpException -> {
                updateObservers(context.getString(R.string.error_server_connection))
            }
            else -> updateObservers(context.getString(R.string.error_common))
        }
    }


    internal fun openUrl(url: String) {
        val webpage: Uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, webpage)
        // NEW_TASK is needed because context need not be an Activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // When no app can handle the Uri, nothing happens and no error is reported.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        }
    }


    @SuppressLint("MissingPermission")
    internal fun openDialer(phone: String) {
        // ACTION_CALL dials at once and needs the CALL_PHONE permission; without it startActivity
        // throws a SecurityException.
        val intent = Intent(Intent.ACTION_CALL).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            data = Uri.parse("tel:$phone")
        }
        context.startActivity(intent)
    }


    private fun getRequestBody(): RequestBody {
        val dataJson = JSONObject()
        dataJson.put("type", Constants.type)
        // The SDK level goes as a string, e.g. "33" on Android 13.
        dataJson.put("os_version", Build.VERSION.SDK_INT.toString())
        return RequestBody
                .create(MediaType.parse("text/plain"), dataJson.toString())
    }

    fun reset() {
        // Nothing to stop unless initialize ran since the last reset, e.g. after a denied permission.
        compositeDisposable ?: return
        // Disposing cancels in-flight requests, so their callbacks never run.
        compositeDisposable?.dispose()
        compositeDisposable = null
        // This pairs with the registration in initialize; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        context.applicationContext.unregisterReceiver(mReceiver)
    }

    private fun registerDevice() {
        if (context.isConnected()) {
            compositeDisposable?.add(
                    repository.registerDevice(getRequestBody())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe({
                                // The response body is ignored; any success marks the device
                                // registered and then continues to the terms check.
                                saveData()
                                checkTerms()
                            }, {
                                handleError(it)
                            })
            )
        } else {
            updateObservers(context.getString(R.string.error_no_connection))
        }
    }

    internal fun saveData() {
        context.getSharedPreferences(Constants.pref_name, Context.MODE_PRIVATE)
                .edit()
                .apply {
                    putBoolean(Constants.pref_registered, true)
                    apply()
                }
    }

    private fun checkRegistered(): Boolean {
        return context.getSharedPreferences(Constants.pref_name, Context.MODE_PRIVATE)
                .getBoolean(Constants.pref_registered, false)
    }

    /**
     * Every error path in the object ends here, as onError on the initialize listener.
     */
    internal fun updateObservers(message: String) {
        vocalizeInitializeListener.onError(message)
    }

    internal fun launchIntent(type: Int, flag: Int) {
        // Type 0 fetches the region and type 1 shows terms; any other value does nothing.
        when (type) {
            0 -> {
                // fetch the user's state
                getState()
            }
            1 -> {
                // show terms
                val intent = Intent(context, TermsActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // Only flag 1 marks the terms as updated; any other flag opens the plain terms
                // screen.
                if (flag == 1) {
                    intent.putExtra("updated", true)
                }
                context.startActivity(intent)
            }
        }
    }
}
