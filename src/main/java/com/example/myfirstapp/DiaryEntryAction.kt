package com.example.myfirstapp

/** Adapts `del(entry)` to a `() -> Unit` click action. */
internal class DiaryEntryAction(private val del: (Entry) -> Unit, private val entry: Entry) : () -> Unit {
    /**
     * Each instance holds its own entry, so the action always deletes that one.
     */
    override fun invoke() = del(entry)
}
