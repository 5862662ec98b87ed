// Stand-in for androidx.slice's ListBuilder (see SliceProvider.kt): rows with a title and an action.
package androidx.slice.builders

import android.content.Context
import android.net.Uri
import androidx.slice.Slice

/**
 * Ignores context and ttl; androidx's ListBuilder uses ttl as the content's lifetime.
 */
class ListBuilder(context: Context, private val uri: Uri, ttl: Long) {
    private val rows = ArrayList<RowBuilder>()

    fun addRow(build: (RowBuilder) -> Unit) = apply { rows.add(RowBuilder().also(build)) }

    fun build() = Slice(uri, rows)

    class RowBuilder {
        var title: CharSequence? = null
        var primaryAction: SliceAction? = null

        fun setTitle(title: CharSequence) = apply { this.title = title }
        fun setPrimaryAction(action: SliceAction) = apply { primaryAction = action }
    }

    companion object {
        const val INFINITY = -1L
        const val ICON_IMAGE = 0
    }
}
