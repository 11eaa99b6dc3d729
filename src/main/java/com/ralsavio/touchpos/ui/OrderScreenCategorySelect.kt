/*
 * Click handler that makes the given category the current selection in shared state.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.data.Category

internal class OrderScreenCategorySelect(private val c: Category, private val category: MutableState<Category?>) : () -> Unit { override fun invoke() { category.value = c } }
