package scan

/** A candidate barcode point seen while scanning. */
class ScanPoint
