package bg.childcare.billing

/**
 * Function reference to [ParentCloudPanel.event], created in `restore`.
 */
internal class ParentCloudPanelEventReference(
    private val panel: ParentCloudPanel,
) : (GooglePlaySubscriptionGateway.Event) -> Unit {
    /**
     * Forwards each gateway event to the panel captured at construction.
     */
    override fun invoke(evt: GooglePlaySubscriptionGateway.Event) {
        panel.event(evt)
    }
}
