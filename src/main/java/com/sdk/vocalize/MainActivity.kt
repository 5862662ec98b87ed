/*
 * Launcher activity that, on API 23 and up, checks READ_PHONE_STATE before initializing Vocalize
 * with itself as the listener. If the permission is missing, it asks for it together with
 * CALL_PHONE. After the SDK reports init, the data URI of a VIEW intent is passed to
 * searchKeyword. Init and search errors are shown as toasts, and Vocalize is reset when the
 * activity is destroyed.
 */
package com.sdk.vocalize

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.sdk.vocalize.models.StateModel
import com.sdk.vocalize.utils.showToast

class MainActivity : AppCompatActivity(), VocalizeInitializeListener {

    @SuppressLint("ObsoleteSdkInt")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Below API 23 no permission is requested and this activity never initializes Vocalize.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getPhonePermission()
        }
    }

    /**
     * Only READ_PHONE_STATE is checked. When it is already granted, CALL_PHONE is not requested
     * and initialization runs at once.
     */
    private fun getPhonePermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE),
                101
            )
        } else {
            Vocalize.initialize(this, this)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // 101 is the request code passed in getPhonePermission; results for other codes are
        // ignored.
        if (requestCode == 101) {
            // grantResults can be empty if the request was interrupted; index 0 is READ_PHONE_STATE's.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Vocalize.initialize(this, this)
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                // Asks again after a plain denial, not after "don't ask again", which the system refuses at once.
                getPhonePermission()
            }
        }
    }

    override fun onInit(stateModels: ArrayList<StateModel>) {
        // Only ACTION_VIEW is handled, so a launch with another action or none does nothing after
        // init.
        when (intent?.action) {
            Intent.ACTION_VIEW -> searchDeepLink(intent)
        }
    }

    override fun onError(error: String) {
        showToast(this, error)
    }

    private fun searchDeepLink(intent: Intent) {
        // Called after the SDK initialized in a success task: runs the deep link's keyword.
        Vocalize.searchKeyword(intent.data, object : VocalizeListener {
            // A successful search needs no UI here.
            override fun onSuccess() {}

            override fun onError(error: String) {
                showToast(this@MainActivity, error)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // This runs on every destroy, including configuration changes. A recreated activity then
        // goes through the permission check and initialization again in onCreate.
        Vocalize.reset()
    }
}
