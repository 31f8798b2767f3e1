/*
 * Builds a lazy-list key for an index by passing that index and its item to key.
 */
package com.dradania.app.ui.screens

private class IndexedItemKeyFirst(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
