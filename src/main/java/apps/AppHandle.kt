/*
 * Lets code in the apps package refer to AppInstance as AppHandle.
 */
package apps

typealias AppHandle = appcore.AppInstance
