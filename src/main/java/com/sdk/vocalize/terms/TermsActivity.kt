/*
 * Shows the backend's terms and sends the user's acceptance. Both go through request, which checks
 * the network, runs the call on an IO thread, delivers the result on the main thread and hands
 * errors to Vocalize.handleError. onDestroy disposes whatever is still pending, so no callback
 * reaches a finished screen.
 */
package com.sdk.vocalize.terms

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.sdk.vocalize.Vocalize
import com.sdk.vocalize.services.RepositoryProvider
import com.sdk.vocalize.utils.Constants
import com.sdk.vocalize.utils.isConnected
import com.sdk.vocalize.utils.showToast
import com.vocalizemysite.vocalize.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class TermsActivity : AppCompatActivity() {

    private val compositeDisposable = CompositeDisposable()
    private val repository = RepositoryProvider.provideRepository()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)
        // The notice shows only when the starter passes updated=true; a missing extra counts as
        // false.
        if (intent.getBooleanExtra("updated", false)) {
            findViewById<View>(R.id.updated)!!.visibility = View.VISIBLE
        }
        findViewById<View>(R.id.accept)!!.setOnClickListener { acceptTerms() }
        request(repository.getTerms()) {
            findViewById<TextView>(R.id.terms)!!.text = it.data.terms
        }
    }

    private fun acceptTerms() = request(repository.acceptTerms()) {
        // Any other command keeps the screen open and shows the backend's msg, so the user can tap
        // Accept again.
        if (it.command == Constants.terms_command_tnc_success) {
            // Vocalize's receiver checks the terms again and the start goes on.
            sendBroadcast(Intent(Constants.BROADCAST_TNC).setPackage(packageName))
            finish()
        } else {
            showToast(this, it.msg)
        }
    }

    private fun <T : Any> request(call: Observable<T>, onResult: (T) -> Unit) {
        // When offline, no request is made and onResult never runs; the toast is all the user
        // sees.
        if (!isConnected()) {
            showToast(this, Constants.internet_connection)
            return
        }
        compositeDisposable.add(call
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(onResult, Vocalize::handleError))
    }

    override fun onDestroy() {
        compositeDisposable.dispose()
        super.onDestroy()
    }
}
