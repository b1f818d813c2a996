/*
 * Pairs a codeword value with the barcode row it belongs to.
 */
package codewords

class CodewordEntry(@JvmField val rowNumber: Int, @JvmField val value: Int)
