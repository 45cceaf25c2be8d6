// Stand-in for the native VoIP/crypto core's Java API (org.linphone.core), written from this
// project's call sites. Not the vendor's code.
package org.linphone.core;

public enum Reason {
    None,
    Declined,
    NotFound,
    NotAnswered,
    Busy,
    IOError,
    BadGateway,
    ServerTimeout,
    NotAcceptable
}
