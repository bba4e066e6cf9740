// Stand-in for the Crashlytics crash reporter kit, which no registry here serves: it takes its
// settings and drops them; nothing is collected or sent.
package com.crashlytics.android

import com.crashlytics.android.core.CrashlyticsCore

class Crashlytics private constructor() {

    class Builder {
        fun core(core: CrashlyticsCore): Builder = this

        fun build(): Crashlytics = Crashlytics()
    }
}
