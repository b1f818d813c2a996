/*
 * An empty holder of load details passed along with media source events.
 */
package loading

class LoadInfo
