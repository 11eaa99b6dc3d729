package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.data.Customer

object CustomerIdSelector : (Customer) -> Any {

    /**
     * Returns the customer's id as Any, so it fits a list key function.
     */
    override fun invoke(it: Customer): Any = (it).id
}
