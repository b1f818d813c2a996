/*
 * Records only the name of the app that a user belongs to.
 */
package authimpl

class AppUserImpl(@JvmField val appName: String)
