package com.ralsavio.touchpos.pay

/** Launchers for SumUp (login / charge / reader settings) so any screen can trigger them. */
class SumUpLaunchers(
    val login: () -> Unit,
    val charge: (amount: Double, currency: String, title: String) -> Unit,
    val readerPage: () -> Unit,
)
