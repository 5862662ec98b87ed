package com.sdk.vocalize.utils

import android.content.Context
import android.net.ConnectivityManager
import android.widget.Toast
import com.sdk.vocalize.Vocalize

fun Context.isConnected(): Boolean =
        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

/** The app's versionName, which the backend's terms check compares with its own. */
fun getAppVersion(): String =
        Vocalize.context.packageManager.getPackageInfo(Vocalize.context.packageName, 0).versionName ?: ""

fun showToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
