// Stand-in for androidx.slice's SliceAction (see SliceProvider.kt): what a row's tap starts.
package androidx.slice.builders

import android.app.PendingIntent
import androidx.core.graphics.drawable.IconCompat

class SliceAction(val action: PendingIntent, val icon: IconCompat, val imageMode: Int, val title: CharSequence) {
    companion object {
        fun create(action: PendingIntent, icon: IconCompat, imageMode: Int, title: CharSequence) =
            SliceAction(action, icon, imageMode, title)
    }
}
