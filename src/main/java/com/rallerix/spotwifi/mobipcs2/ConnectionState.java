/*
 * Lists the states a Wi-Fi connection can be reported in: setup, scanning and connecting, each
 * kind of failure, sign-in, poor quality and connected.
 */
package com.rallerix.spotwifi.mobipcs2;

public enum ConnectionState
{
    NONE,
    INITIALIZING,
    SUSPENDED,
    NOT_CONNECTED,
    SCANNING,
    CONNECTING,
    VERIFYING,
    TESTING_QUALITY,
    ASSOCIATION_FAILED,
    AUTHENTICATION_FAILED,
    IP_ADDRESS_FAILED,
    LOST_CONNECTION,
    NOT_APPROVED,
    NONE_APPROVED,
    DISCONNECTED,
    ATTEMPTING_SIGN_IN,
    SIGN_IN_REQUIRED,
    POOR_CONNECTION,
    SLOW_INTERNET,
    NO_INTERNET,
    CONNECTED
}
