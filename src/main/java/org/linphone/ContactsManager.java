package org.linphone;

import android.content.ContentResolver;
import android.content.Context;

import timber.log.Timber;

/**
 * Access to the device's own address book. The app's contacts are the provisioned company
 * phonebook (com.selreto.helpers.ContactsProvider), and it declares no sync adapter or account
 * authenticator, so there is no device address book to read or sync account to create: both
 * entry points only log that.
 */
public class ContactsManager {
    private static final String TAG = "ContactsManager";

    private static ContactsManager sInstance;

    private ContactsManager() {
    }

    public static synchronized ContactsManager getInstance() {
        if (sInstance == null) {
            sInstance = new ContactsManager();
        }
        return sInstance;
    }

    public void initializeSyncAccount(Context context, ContentResolver contentResolver) {
        Timber.tag(TAG).i("No sync account: contacts come from the provisioned phonebook");
    }

    public void initializeContactManager(Context context, ContentResolver contentResolver) {
        Timber.tag(TAG).i("No device contacts: contacts come from the provisioned phonebook");
    }
}
