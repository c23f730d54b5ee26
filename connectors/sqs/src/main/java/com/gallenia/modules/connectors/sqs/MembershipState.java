package com.gallenia.modules.connectors.sqs;

/**
 * The states for the membership management task
 */
public enum MembershipState {
    // steady state
    Relaxed, 
    
    // membership changed while reading
    Turbulent
}
