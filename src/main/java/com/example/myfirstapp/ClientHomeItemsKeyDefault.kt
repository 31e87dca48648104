package com.example.myfirstapp

/** Default lambda for the list items: returns `null` for every item. */
object ClientHomeItemsKeyDefault : (Any?) -> Any? {
    /**
     * Returns the same result for any input, including null, and never reads the item.
     */
    override fun invoke(item: Any?): Any? = null
}
