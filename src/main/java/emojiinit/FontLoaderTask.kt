/*
 * Gives the workmanager plugin the name FontLoaderTask here.
 */
package emojiinit

typealias FontLoaderTask = workmanager.WorkmanagerPlugin
