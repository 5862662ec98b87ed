// Stand-in for androidx.slice's SliceProvider, which no registry reachable here serves: only the
// members that AppActionsSliceProvider uses. A host pins and binds by calling them directly.
package androidx.slice

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri

abstract class SliceProvider : ContentProvider() {
    abstract fun onCreateSliceProvider(): Boolean
    abstract fun onBindSlice(sliceUri: Uri): Slice?
    open fun onSlicePinned(sliceUri: Uri?) {}
    open fun onSliceUnpinned(sliceUri: Uri?) {}

    override fun onCreate() = onCreateSliceProvider()
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
