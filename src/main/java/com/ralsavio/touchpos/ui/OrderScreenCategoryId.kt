/*
 * Maps a category to its id for use as an item key.
 */
package com.ralsavio.touchpos.ui

import com.ralsavio.touchpos.data.Category

internal object OrderScreenCategoryId : (Category) -> Any { override fun invoke(it: Category): Any = it.id }
