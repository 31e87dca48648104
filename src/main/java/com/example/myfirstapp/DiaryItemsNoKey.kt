package com.example.myfirstapp

/** Yields null for every diary item. */
private object DiaryItemsNoKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type lets this return only null.
     */
    override fun invoke(item: Any?) = null
}
