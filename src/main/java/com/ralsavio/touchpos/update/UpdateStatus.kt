package com.ralsavio.touchpos.update

import kotlinx.coroutines.flow.MutableStateFlow

/** Holds the current update state, starting at [UpdateState.None]. */
object UpdateStatus {
    /**
     * One shared flow; a new state equal to the current one is not re-emitted.
     */
    val state = MutableStateFlow<UpdateState>(UpdateState.None)
}
