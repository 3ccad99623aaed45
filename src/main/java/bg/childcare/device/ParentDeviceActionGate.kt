package bg.childcare.device

import bg.childcare.core.ParentAuthenticator

/** Runs a parent's device action only behind the parent's PIN. */
class ParentDeviceActionGate(private val authenticator: ParentAuthenticator) {
    /** True only when the PIN is right and the action ran and answered true; a throw counts as false. */
    fun execute(pin: String, action: () -> Boolean): Boolean =
        authenticator.verify(pin) && runCatching(action).getOrDefault(false)
}
