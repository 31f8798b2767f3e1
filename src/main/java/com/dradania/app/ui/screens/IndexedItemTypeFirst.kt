package com.dradania.app.ui.screens

private class IndexedItemTypeFirst(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    // Items have no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        // Every item reports the same null content type.
        return null
    }
}
