/*
 * A no-argument action that hands the captured customer to the callback.
 */
package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.data.Customer

class ChooseCustomerAction(private val onChoose: (Customer) -> Unit, private val f: Customer) : () -> Unit {

    override fun invoke() {
        onChoose(f)
    }
}
