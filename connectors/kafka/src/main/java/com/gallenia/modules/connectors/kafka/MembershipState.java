/*
 * Two polling modes of MembershipPollingThread: Relaxed checks rarely, Turbulent samples often.
 */
package com.gallenia.modules.connectors.kafka;

public enum MembershipState {
    Relaxed,
    Turbulent
}
