// Stand-in for the core of the Crashlytics crash reporter, which no registry here serves: it only
// holds its settings; nothing is collected or sent.
package com.crashlytics.android.core

class CrashlyticsCore private constructor(val disabled: Boolean) {

    class Builder {
        private var disabled = false

        fun disabled(disabled: Boolean): Builder = apply { this.disabled = disabled }

        fun build(): CrashlyticsCore = CrashlyticsCore(disabled)
    }
}
