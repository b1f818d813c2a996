/*
 * Callback pair for a scanner, which delivers located points and decoded results separately.
 */
package barcode

import scan.ScanPoint

interface ScanCallback {
    fun onResultPoints(points: List<ScanPoint>)
    fun onResult(result: ScanResult)
}

/** A decoded barcode. */
class ScanResult
