// Stand-in for androidx.slice's Slice (see SliceProvider.kt): it keeps its rows so a host can read them.
package androidx.slice

import android.net.Uri
import androidx.slice.builders.ListBuilder

class Slice(val uri: Uri, val rows: List<ListBuilder.RowBuilder>)
