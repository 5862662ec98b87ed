/*
 * Serves slices that run a Vocalize keyword search for the pinned slice URI and show its result.
 * When a slice is pinned, the provider stores its URI and initializes Vocalize with itself as the
 * listener. The onInit callback then searches that URI. Success, failure or an init error sets
 * isError and calls notifyChange, so the host rebinds and onBindSlice shows either the default row
 * or a "Keyword not found." row. Both rows open MainActivity. onInit reads currentSliceUri, which
 * only onSlicePinned sets, so a pin must come first.
 */
package com.sdk.vocalize

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.core.graphics.drawable.IconCompat
import androidx.slice.Slice
import androidx.slice.SliceProvider
import androidx.slice.builders.ListBuilder
import androidx.slice.builders.SliceAction

import com.sdk.vocalize.models.StateModel
import com.vocalizemysite.vocalize.R

@SuppressLint("Slices")
class AppActionsSliceProvider : SliceProvider(), VocalizeInitializeListener {

    /**
     * Set only in onSlicePinned. onInit and both error paths read it as the URI to search and to
     * notify.
     */
    lateinit var currentSliceUri: Uri
    /**
     * Written by each search or init result and read by onBindSlice. It starts false, so a bind
     * before any result shows the default row.
     */
    var isError = false

    companion object {
        private const val DEFAULT_TITLE = "URI not found."
        private const val DEFAULT_ACTION_TITLE = "Open App"
    }


    /**
     * No setup happens here; Vocalize is initialized on each pin instead.
     */
    override fun onCreateSliceProvider(): Boolean {
        return true
    }

    @SuppressLint("RestrictedApi")
    override fun onBindSlice(sliceUri: Uri): Slice? {
        // A slice can't be built without an attached context.
        val context = context ?: return null
        return if (isError) {
            // INFINITY keeps this content from expiring; it changes only when a notifyChange
            // causes a rebind.
            ListBuilder(context, sliceUri, ListBuilder.INFINITY)
                .addRow {
                    it.setTitle("Keyword not found.")
                    it.setPrimaryAction(buildActivityAction(Intent(context, MainActivity::class.java)))
                }
                .build()
        } else {
            val defaultAction = buildActivityAction(Intent(context, MainActivity::class.java))
            buildDefaultSlice(context, sliceUri, defaultAction)
        }
    }

    private fun buildDefaultSlice(context: Context, sliceUri: Uri, action: SliceAction): Slice =
        ListBuilder(context, sliceUri, ListBuilder.INFINITY).apply {
            addRow {
                it.setTitle("Vocalize")
                it.setPrimaryAction(action)
            }
        }.build()

    /**
     * Wraps the intent in an immutable pending activity intent, with the launcher foreground icon
     * and DEFAULT_ACTION_TITLE.
     */
    private fun buildActivityAction(intent: Intent): SliceAction =
        SliceAction.create(
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE),
            IconCompat.createWithResource(context, R.drawable.ic_launcher_foreground),
            ListBuilder.ICON_IMAGE,
            DEFAULT_ACTION_TITLE
        )

    /**
     * A null URI is ignored. Otherwise every pin initializes Vocalize again, and its onInit or
     * onError callback then drives the search.
     */
    override fun onSlicePinned(sliceUri: Uri?) {
        sliceUri?.let { uri ->
            currentSliceUri = uri
            this.context?.let {
                Vocalize.initialize(it, this)
            }
        }
    }

    override fun onSliceUnpinned(sliceUri: Uri?) {

    }

    override fun onInit(stateModels: ArrayList<StateModel>) {
        // Both outcomes set isError before notifyChange, so the rebind that follows reads the new
        // value.
        Vocalize.searchKeyword(currentSliceUri, object : VocalizeListener {
            override fun onSuccess() {
                isError = false
                context?.let { context ->
                    context.contentResolver?.notifyChange(currentSliceUri, null)
                }
            }

            override fun onError(error: String) {
                isError = true
                context?.let { context ->
                    context.contentResolver?.notifyChange(currentSliceUri, null)
                }
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * A failed initialization takes the same path as a failed search: the error row plus a toast.
     */
    override fun onError(error: String) {
        isError = true
        context?.let { context ->
            context.contentResolver?.notifyChange(currentSliceUri, null)
        }
        Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
    }
}
