package cloud.elrarex.blelib

// Completes the current request once the timeout has run out.
internal suspend fun BleConnection.emitCompleteRequest() {
    // Emits straight away, with no delay, unlike the delayed completion helpers.
    queueEvents.emit(BleConnection.QueueEvent.CompleteRequest(0L))
}
