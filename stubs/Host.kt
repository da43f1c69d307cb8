/*
 * Stand-in for the part of Android's process start that Robolectric leaves out: it creates the
 * content providers that the packaged (merged) manifest declares, in their init order, so that
 * library start-up (Firebase, androidx.startup) runs as it does on a phone. Not part of the app.
 */
package stubs

import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import org.robolectric.Robolectric

object Host {
    @Suppress("UNCHECKED_CAST")
    fun startProviders(ctx: Context) {
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
        info.providers.orEmpty().sortedByDescending { it.initOrder }.forEach { p ->
            Robolectric.buildContentProvider(Class.forName(p.name) as Class<ContentProvider>).create(p)
        }
    }
}
