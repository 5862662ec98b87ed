/*
 * Grants the phone permission and sets up the host. It then either pins the slice or opens
 * MainActivity with the link, and polls for up to 20 s. When TermsActivity is started, it is built
 * from that intent, waits for the terms and taps Accept as a user would. Any other started intent
 * is printed.
 */
package com.sdk.vocalize

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.sdk.vocalize.terms.TermsActivity
import com.vocalizemysite.vocalize.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start (README), kept out of `mvn test` by its name: opens the app by the deep link or slice
 * URI in -Dlink, plays the user and the host, and prints what the app showed and started.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun run() {
        val link = Uri.parse(System.getProperty("link"))
        grantPhone()
        setUpHost()
        val slice = if (link.scheme == "content") Robolectric.setupContentProvider(AppActionsSliceProvider::class.java, link.authority) else null
        // onSlicePinned returns Unit, never null. So the activity is built only when slice is
        // null, that is, for links that are not content URIs.
        slice?.onSlicePinned(link) ?: Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup()
        val done = waitUntil(20) {
            val started = shadowOf(app).nextStartedActivity
            if (started?.component?.className == TermsActivity::class.java.name) {
                val terms = Robolectric.buildActivity(TermsActivity::class.java, started).setup().get()
                val text = terms.findViewById<TextView>(R.id.terms)!!
                waitUntil { text.text.isNotEmpty() }
                println("terms: ${text.text}\nuser taps Accept")
                terms.findViewById<View>(R.id.accept)!!.performClick()
            } else if (started != null) {
                println("started: ${started.action} ${started.data}")
            }
            // Polling stops on any toast or on an implicit intent, such as a browser view or a
            // call. TermsActivity's intent names its component, so after Accept the polling goes
            // on.
            ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") } != null || started?.component == null && started != null
        }
        if (!done) println("nothing happened in 20 s: is the stand-in server running?")
        slice?.let { println("slice: " + it.onBindSlice(link)!!.rows.map { row -> row.title }) }
    }
}
