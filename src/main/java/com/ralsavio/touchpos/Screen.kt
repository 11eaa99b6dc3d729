package com.ralsavio.touchpos

/** Hlavní obrazovky kasy. */
enum class Screen { HOME, ORDER, SETTINGS, REPORTS, ORDERS, ONLINE, DISPATCH, MAP, VAT_REPORT, VAT_RETURN }
