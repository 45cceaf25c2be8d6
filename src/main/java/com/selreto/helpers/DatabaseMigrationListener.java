/*
 * Callbacks for the start and the success or failure of the chat-history database migration.
 */
package com.selreto.helpers;

public interface DatabaseMigrationListener {
    void onStart();
    void onFinish(boolean migrationSucceeded);
}
