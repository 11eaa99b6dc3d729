/* Stand-in for SumUp's card-reader SDK start-up, which no registry here serves: there is no reader driver to start. */
package com.sumup.reader.sdk.api

import android.content.Context

object SumUpState {
    @JvmStatic fun init(@Suppress("UNUSED_PARAMETER") context: Context) {}
}
