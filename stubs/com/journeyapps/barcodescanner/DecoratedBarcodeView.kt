// Stand-in for the barcode-scanner library's decorated view and its viewfinder.
package com.journeyapps.barcodescanner

class DecoratedBarcodeView {
    @JvmField val viewFinder = ViewfinderView()
}

class ViewfinderView {
    @JvmField val possibleResultPoints: MutableList<Any?> = ArrayList()
}
