package org.pjsip.pjsua2.app;

/**
 * EventBus event: the member list or states of the current video conference changed.
 */
public class ThreeTeeCallStatusChanged {
}
