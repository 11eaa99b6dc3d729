package com.ralsavio.touchpos.net

import com.ralsavio.touchpos.data.Driver

/** Aktuelle Dispo-Ansicht: Fahrer + aktive + freie + fertige Touren. */
data class DispatchOverview(
    val drivers: List<Driver>,
    val active: List<ActiveDelivery>,
    val pool: List<PoolDelivery>,
    val delivered: List<ActiveDelivery>,
    /** POS order statuses. */
    val posStatus: PosStatusMap,
)
