package scan

class ScanPoint(@JvmField val x: Float, @JvmField val y: Float)
