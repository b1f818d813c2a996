/*
 * Concatenates key, separator and value; a null part appears as "null".
 */
package strings

object Pairs {
    @JvmStatic
    fun joinKeyValue(key: String?, separator: String?, value: String?) = key + separator + value
}
