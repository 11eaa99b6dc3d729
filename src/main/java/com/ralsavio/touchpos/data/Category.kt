/*
 * Holds one category's id, name, colour, sort position and row group.
 */
package com.ralsavio.touchpos.data

/**
 * Data class, so equality and copy cover all five fields.
 */
data class Category(val id: Int, var name: String, var color: String, var sortOrder: Int, var rowGroup: Int = 0)
