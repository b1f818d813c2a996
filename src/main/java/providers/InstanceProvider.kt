/*
 * A marker interface that adds no members to inject.ValueProvider.
 */
package providers

interface InstanceProvider : inject.ValueProvider
