package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.data.Customer

/**
 * Each call copies the captured customer, changing only town to the text.
 */
class CustomerTownChange(private val onChange: (Customer) -> Unit, private val c: Customer) : (String) -> Unit {

    override fun invoke(it: String) {
        onChange(c.copy(town = it))
    }
}
