// Stand-in for Fabric, the host of the Crashlytics crash reporter, which no registry here serves:
// it takes the kits that the app starts and reports nothing anywhere.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    fun with(context: Context, vararg kits: Any): Fabric = this
}
