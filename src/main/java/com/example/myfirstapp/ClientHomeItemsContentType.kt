/*
 * Returns the content type of the item at an index via the function.
 */
package com.example.myfirstapp

class ClientHomeItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
