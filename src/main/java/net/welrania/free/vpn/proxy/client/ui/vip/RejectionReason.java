/*
 * Records why a subscription attempt failed, and UpsellDialog picks its message from it.
 */
package net.welrania.free.vpn.proxy.client.ui.vip;

public enum RejectionReason
{
    None,
    UserRejected,
    PaymentRejected
}
