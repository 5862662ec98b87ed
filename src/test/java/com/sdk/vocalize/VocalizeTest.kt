package com.sdk.vocalize

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.slice.builders.ListBuilder
import com.sdk.vocalize.models.StateModel
import com.sdk.vocalize.terms.TermsActivity
import com.vocalizemysite.vocalize.R
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VocalizeTest : Dispatcher() {
    /**
     * msg is the command plus "!", so an assertion can tell msg from command: reply(200, "OK")
     * gives msg "OK!". Every reply carries staticStates with a single state, CA.
     */
    private fun reply(statusCode: Int, command: String, data: String = "{}") =
        """{"statusCode":$statusCode,"command":"$command","msg":"$command!","data":$data,"staticStates":{"states":[{"abbreviation":"CA"}]}}"""
    /**
     * With version "0.9" instead of the default "1.0", even an up-to-date command ends the start
     * in onError with the msg.
     */
    private fun init(command: String, version: String = "1.0") = reply(200, command, """{"app_version":{"android_version":"$version"}}""")
    private fun found(type: String, url: String) = reply(200, "FOUND", """{"type":"$type","url":"$url"}""")

    /**
     * Keys are paths without their query string. Removing a key makes that path answer 500.
     */
    private val answers = mutableMapOf(
        "/api/device/new" to reply(200, "OK"),
        "/api/init" to init("TNC_UP_TO_DATE"),
        "/api/terms-conditions" to reply(200, "TNC", """{"terms":"Be kind."}"""),
        "/api/wormhole/textSearch" to found("url", "https://example.com"),
        "/state/json/" to """{"status":"success","region":"CA"}""")
    /**
     * The server's thread writes this list while the test thread reads it during polling, so it
     * must be thread-safe.
     */
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val paths get() = requests.map { it.path!!.substringBefore('?') }
    /**
     * The server starts while the instance is built, so port 8089 must be free at that point.
     */
    private val server = MockWebServer().also { it.dispatcher = this; it.start(InetAddress.getByName("127.0.0.1"), 8089) }
    private val results = CopyOnWriteArrayList<Any>()
    private val listener = object : VocalizeInitializeListener {
        override fun onInit(stateModels: ArrayList<StateModel>) { results.add(stateModels) }
        override fun onError(error: String) { results.add(error) }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests += request
        return answers[request.path!!.substringBefore('?')]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(500)
    }

    @After
    fun stop() {
        Vocalize.reset()
        server.shutdown()
    }

    /** Starts the SDK; returns what its listener got, or the activity it started. */
    private fun start(): Any? {
        setUpHost()
        // Clearing results lets a second start in one test be told apart. Peeking leaves the
        // intent for the return line to take; if nothing happens within 5 s, the result is null.
        results.clear()
        Vocalize.initialize(app, listener)
        waitUntil { results.isNotEmpty() || shadowOf(app).peekNextStartedActivity() != null }
        return results.firstOrNull() ?: shadowOf(app).nextStartedActivity
    }

    /** The user's answer to the permission dialog. */
    private fun answer(activity: Activity, result: Int) = shadowOf(activity).receiveResult(
        shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf("android.permission.READ_PHONE_STATE"))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))

    @Test
    fun launchAsksForThePhoneStateThenStartsTheSdk() {
        val denied = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The answer with a rationale is followed by a new request, which the second answer
        // consumes. After the denial without a rationale, no request follows.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale("android.permission.READ_PHONE_STATE", true)
        answer(denied.get(), PackageManager.PERMISSION_DENIED)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale("android.permission.READ_PHONE_STATE", false)
        answer(denied.get(), PackageManager.PERMISSION_DENIED)
        assertNull(shadowOf(denied.get()).nextStartedActivityForResult)
        denied.destroy()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A fresh activity asks again, and its request includes CALL_PHONE as well.
        assertTrue("android.permission.CALL_PHONE" in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        grantPhone()
        answer(activity, PackageManager.PERMISSION_GRANTED)
        // Only after the grant does the SDK start, which shows as its registration request.
        assertTrue(waitUntil { "/api/device/new" in paths })
    }

    @Test
    fun startRegistersOnceThenChecksTermsAndFindsTheState() {
        assertEquals("CA", (start() as List<*>).filterIsInstance<StateModel>().single().abbreviation)
        // The second start skips /api/device/new, because the registered preference is set. Both
        // starts send the same stored device id.
        assertTrue(start() is List<*>)
        assertEquals(listOf("/api/device/new", "/api/init", "/state/json/", "/api/init", "/state/json/"), paths)
        assertEquals(1, requests.mapNotNull { it.getHeader("device_id") }.distinct().size)
        assertTrue(app.getSharedPreferences("vocalize-sdk", Context.MODE_PRIVATE).getBoolean("registered", false))
    }

    @Test
    fun termsCheckAnswersOtherThanUpToDate() {
        answers["/api/init"] = init("TNC_UP_TO_DATE", "0.9")
        assertEquals("TNC_UP_TO_DATE!", start())
        // Once /api/init is removed, its 500 gives the connection-error string. With no active
        // network, the no-connection string is given instead.
        answers.remove("/api/init")
        assertEquals(app.getString(R.string.error_server_connection), start())
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(app.getString(R.string.error_no_connection), start())
    }

    /** Starts with the terms check answering [command], shows the terms and taps Accept. */
    private fun accept(command: String, accepted: String): TermsActivity {
        answers["/api/init"] = init(command)
        answers["/api/device/accept-tnc"] = reply(200, accepted)
        // With a command that asks for terms, start() returns the Intent for TermsActivity.
        // Building the activity from it keeps its extras.
        val terms = Robolectric.buildActivity(TermsActivity::class.java, start() as Intent).setup().get()
        assertTrue(waitUntil { terms.findViewById<TextView>(R.id.terms)!!.text.toString() == "Be kind." })
        // The answer is switched before the tap, so that the check after acceptance finds the
        // terms up to date and the start reaches onInit.
        answers["/api/init"] = init("TNC_UP_TO_DATE")
        terms.findViewById<View>(R.id.accept)!!.performClick()
        return terms
    }

    @Test
    fun acceptingTheTermsLetsTheStartGoOn() {
        val terms = accept("REQUEST_LATEST_TNC", "TNC_ACTION_SUCCESS")
        // The success broadcast resumes the start, so onInit gets the state list and the screen
        // finishes.
        assertTrue(waitUntil { results.isNotEmpty() } && terms.isFinishing)
        // For REQUEST_LATEST_TNC, the updated notice stays hidden.
        assertTrue(results[0] is List<*> && !terms.findViewById<View>(R.id.updated)!!.isShown)
    }

    @Test
    fun updatedTermsShowANoticeAndARefusalStaysOpen() {
        val terms = accept("NEW_TNC_UPDATE_AVAILABLE", "TNC_ACTION_FAILED")
        // NEW_TNC_UPDATE_AVAILABLE opens the terms with the updated notice. A TNC_ACTION_FAILED
        // answer then shows its msg and keeps the screen open.
        assertTrue(terms.findViewById<View>(R.id.updated)!!.isShown)
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "TNC_ACTION_FAILED!" })
        assertFalse(terms.isFinishing)
    }

    /** Opens the deep link; returns the intent started or the toast. */
    private fun deepLink(search: String): Any? {
        grantPhone()
        setUpHost()
        answers["/api/wormhole/textSearch"] = search
        val link = Uri.parse("https://vocalizemysite.com/vocalize?featureName=/weather")
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup()
        var outcome: Any? = null
        // Each poll takes the next started intent as "action data", or else the latest toast.
        waitUntil { outcome = shadowOf(app).nextStartedActivity?.let { "${it.action} ${it.data}" } ?: ShadowToast.getTextOfLatestToast(); outcome != null }
        return outcome
    }

    @Test
    fun aDeepLinkRunsItsKeywordsAction() {
        assertEquals("android.intent.action.VIEW https://example.com/w", deepLink(found("url", "https://example.com/w")))
        // The search body carries the featureName without its slash as searchText, plus the region
        // that the state service returned.
        assertEquals("""{"searchText":"weather","state":"CA"}""", requests.last().body.readUtf8())
    }

    @Test
    fun aTelephoneKeywordCallsAndAFailureShowsTheCommand() {
        // A telephone type becomes ACTION_CALL on a tel: URI. The reset clears the SDK between the
        // two links, as stop does between tests.
        assertEquals("android.intent.action.CALL tel:18005550199", deepLink(found("telephone", "18005550199")))
        Vocalize.reset()
        // A non-200 statusCode toasts the command, not the msg, which would be NOT_FOUND!.
        assertEquals("NOT_FOUND", deepLink(reply(404, "NOT_FOUND")))
    }

    @Test
    fun leavingAndComingBackStartsAgain() {
        grantPhone()
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(waitUntil { "/state/json/" in paths })
        first.destroy()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Opening MainActivity again after destroying the first one runs the state lookup a second
        // time.
        assertTrue(waitUntil { paths.count { it == "/state/json/" } == 2 })
    }

    private val sliceUri = Uri.parse("content://com.vocalizemysite.vocalize.slices/feature?featureName=weather")

    /** Pins the slice as a host does and binds it again once notified. */
    private fun pinAndBind(): ListBuilder.RowBuilder {
        setUpHost()
        val provider = Robolectric.setupContentProvider(AppActionsSliceProvider::class.java, sliceUri.authority)
        // Before pinning, the slice shows a single row titled Vocalize.
        assertEquals("Vocalize", provider.onBindSlice(sliceUri)!!.rows.single().title)
        provider.onSlicePinned(sliceUri)
        // The provider notifies the slice URI once its search is done; that notice is the host's
        // cue to bind again.
        assertTrue(waitUntil { shadowOf(app.contentResolver).notifiedUris.any { it.uri == sliceUri } })
        return provider.onBindSlice(sliceUri)!!.rows.single()
    }

    @Test
    fun pinningTheSliceRunsItsKeyword() {
        val row = pinAndBind()
        assertEquals("Vocalize", row.title)
        // The row's tap opens MainActivity, while pinning alone has already started the found URL.
        assertEquals(MainActivity::class.java.name, shadowOf(row.primaryAction!!.action).savedIntent.component!!.className)
        assertEquals(Uri.parse("https://example.com"), shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun aFailedSearchShowsKeywordNotFoundOnTheSlice() {
        answers["/api/wormhole/textSearch"] = reply(404, "NOT_FOUND")
        // A failed search both retitles the row and toasts the command.
        assertEquals("Keyword not found.", pinAndBind().title)
        assertEquals("NOT_FOUND", ShadowToast.getTextOfLatestToast())
    }
}
