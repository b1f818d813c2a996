package futures

/** Stored as a future's value once it is cancelled. */
class CancelledMarker
