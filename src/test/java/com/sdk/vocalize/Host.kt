package com.sdk.vocalize

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The user and the host around the app, for the tests and the Launch driver. */
val app get() = RuntimeEnvironment.getApplication()

fun grantPhone() = shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)

/** A browser for the app's web pages, and the manifest's target, which Robolectric reads otherwise. */
fun setUpHost() {
    val browser = ComponentName("browser", "Browser")
    shadowOf(app.packageManager).addActivityIfNotPresent(browser)
    shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme("https")
    })
    app.applicationInfo.targetSdkVersion = 30
}

fun waitUntil(seconds: Int = 5, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(10)
    }
    return false
}
