/*
 * Pairs the upper-cased first column with the double read from column two.
 */
package com.ralsavio.touchpos.data

import android.database.Cursor

internal val DeliveryChargeForPostcode: (Cursor) -> Pair<String, Double> = { c -> (c.getString(0).uppercase() to c.getDouble(1)) }
