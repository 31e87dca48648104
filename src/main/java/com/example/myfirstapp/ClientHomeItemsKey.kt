/*
 * Returns the key of the item at an index via the function.
 */
package com.example.myfirstapp

class ClientHomeItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
