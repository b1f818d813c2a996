package operation

/** One work operation: null while in progress (kind 11, the only one used), then its outcome. */
class OperationTracker(kind: Int) {
    /**
     * Volatile, so a thread reading result sees the outcome once it is set.
     */
    @Volatile
    var result: Result<Unit>? = null
}
