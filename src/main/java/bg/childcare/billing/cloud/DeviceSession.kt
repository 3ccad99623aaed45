/*
 * A device session token with its owner, key hash and generation.
 */
package bg.childcare.billing.cloud

data class DeviceSession(val token: String, val owner: String, val keyHash: String, val generation: Long)
