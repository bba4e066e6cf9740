// Stand-in for the core of the Crashlytics crash reporter, which no registry here serves: it takes
// its settings and drops them; nothing is collected or sent.
package com.crashlytics.android.core

class CrashlyticsCore private constructor() {

    class Builder {
        fun disabled(disabled: Boolean): Builder = this

        fun build(): CrashlyticsCore = CrashlyticsCore()
    }
}
