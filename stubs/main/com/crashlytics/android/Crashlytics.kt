// Stand-in for the Crashlytics crash reporter kit, which no registry here serves: it only holds
// its settings; nothing is collected or sent.
package com.crashlytics.android

import com.crashlytics.android.core.CrashlyticsCore

class Crashlytics private constructor(val core: CrashlyticsCore?) {

    class Builder {
        private var core: CrashlyticsCore? = null

        fun core(core: CrashlyticsCore): Builder = apply { this.core = core }

        fun build(): Crashlytics = Crashlytics(core)
    }
}
