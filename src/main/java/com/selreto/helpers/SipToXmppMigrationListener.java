/*
 * Callbacks for the start and end of a SIP-to-XMPP migration, with a success flag.
 */
package com.selreto.helpers;

public interface SipToXmppMigrationListener {
    void onStartSipToXmppMigration();
    void onFinishSipToXmppMigration(boolean success);
}
