/*
 * Lists the connection states. CallbackThread turns the integer "sta" into a value by its
 * position, so the declaration order must stay fixed.
 */
package com.rallerix.spotwifi.mobipcs2;

public enum ConnectionStatus {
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
    NO_INTERNET,
    CONNECTED
}
