/*
 * Keeps an in-memory phonebook of SIP contacts for the signed-in account, loaded from a local
 * phonebook database through the Linphone core or first downloaded from the server and then
 * loaded. On creation it reads the account user name and stores the password in the Linphone
 * config. It then either loads the existing database or starts a download whose listener renames
 * the file, hands it to the core and reloads. Loaded contacts are kept in a map keyed by SIP
 * address, with the user's own record held apart. A single registered FetchContactsListener
 * receives start, progress, error and finish events from both paths. The shared instance is
 * rebuilt after clear().
 */
package com.selreto.helpers;

import android.content.Context;
import android.os.Build;

import com.google.common.io.Files;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.PasswordStore;
import com.selreto.network.FileDownloadTask;
import com.selreto.services.MasterService;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.linphone.LinphoneContact;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneNumberOrAddress;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LpConfig;

import timber.log.Timber;

public class ContactsProvider {
    /**
     * Shared instance created lazily by getInstance(); clear() sets it back to null so the next
     * call builds and loads afresh.
     */
    private static ContactsProvider ourInstance;
    /**
     * Only one listener is kept; setting a new one replaces the old, and every callback is skipped
     * while it is null.
     */
    private FetchContactsListener mFetchContactsListener;
    private LinphoneCore mLc;
    private String mUsername = "";
    private File mPbDirectory;
    private File mPhonebookDb;
    /**
     * The contact whose user name equals mUsername; getContactsFromDb() puts it here instead of
     * into mContacts, so the lists and searches never return the user's own account.
     */
    private LinphoneContact mRegisteredAccount;
    private WeakReference<Context> mApplicationContext;
    /**
     * Name the downloaded temporary file is renamed to before phonebookUpdate() is given its
     * directory and this name.
     */
    private final String PHONEBOOK_FILENAME = "data.bin";
    /**
     * Keyed by the address interpretUrl() returns for each contact's SIP URI. The lookups below
     * scan the keys and compare their user name or URI string rather than calling get().
     */
    private HashMap<LinphoneAddress, LinphoneContact> mContacts = new HashMap<>();

    /**
     * Receives download events from FileDownloadTask and turns them into FetchContactsListener
     * calls; a finished transfer is installed into the core and then loaded.
     */
    private FileTransferListener mFileTransferListener = new FileTransferListener() {
        @Override
        public void onProgressUpdate(int downloadId, int percentProgress, int speed) {
            // Forwards only the percentage; the download id and speed are dropped.
            if (mFetchContactsListener != null) {
                mFetchContactsListener.onProgressUpdate(percentProgress);

            }
        }

        @Override
        public void onPauseFileTransfer(int id) {
        }

        @Override
        public void onStartFileTransfer(int id) {

        }

        @Override
        public void onCancelFileTransfer(int id, int errorStringId) {
            // Resolves the error resource to text through the application context, then uses the
            // String overload so both cancel paths report through onError().
            onCancelFileTransfer(id, mApplicationContext != null ? mApplicationContext.get().getString(errorStringId) : "");
        }

        @Override
        public void onCancelFileTransfer(int id, String errorString) {
            if (mFetchContactsListener != null) {
                mFetchContactsListener.onError(errorString);
            }
        }

        @Override
        public void onFinishFileTransfer(int id, String path) {
            try {
                if (MasterService.isReady() && LinphoneManager.isInstanciated()) {
                    mLc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();

                    File tmp = new File(path);

                    if (tmp.exists()) {
                        // Deletes every other file in the phonebook directory, including any
                        // earlier phonebook.db, so the new download is all that remains before it
                        // is renamed.
                        for (File file : tmp.getParentFile().listFiles()) {
                            if (!file.getPath().equals(tmp.getPath())) {
                                file.delete();
                            }
                        }

                        File newFilePath = new File(tmp.getParent() + "/" + PHONEBOOK_FILENAME);
                        try {
                            Files.move(tmp, newFilePath);
                        } catch (IOException ioe) {
                            // A failed rename stops here, and the core is never asked to update;
                            // onError and the Crashlytics log are only sent when a listener is
                            // set.
                            if (mFetchContactsListener != null) {
                                String message = mApplicationContext.get().getString(R.string.error_extracting_pb);
                                mFetchContactsListener.onError(message);

                                // Report to crashlytics
                                FirebaseCrashlytics.getInstance().log(message + " Error renaming temporary contacts file to '" + newFilePath.getName() + "': " + ioe.getMessage());
                            }
                            return;
                        }

                        // Status 0 counts as success; any other value is reported as an extraction
                        // error without reloading contacts.
                        int status = mLc.phonebookUpdate(tmp.getParent(), PHONEBOOK_FILENAME);
                        if (status == 0) {
                            // Rebuilds the directory and database paths before loading, because
                            // getContactsFromDb() reads from mPhonebookDb and asks for a download
                            // when that file is missing.
                            String pbDirectory = mApplicationContext.get().getFilesDir() + "/" + "phonebook/";

                            mPbDirectory = new File(pbDirectory);
                            mPhonebookDb = new File(pbDirectory + "phonebook.db");

                            // Get contacts
                            getContactsFromDb();
                        } else if (mFetchContactsListener != null) {
                            String message = mApplicationContext.get().getString(R.string.error_extracting_pb);
                            mFetchContactsListener.onError(message);

                            // Report error to crashlytics
                            FirebaseCrashlytics.getInstance().log(message);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception in the install-and-load path is recorded and passed to the
                // listener as its message.
                FirebaseCrashlytics.getInstance().recordException(e);
                if (mFetchContactsListener != null) {
                    mFetchContactsListener.onError(e.getMessage());
                }
            }
        }
    };

    /**
     * If MasterService is not ready, nothing is set up, and the instance keeps an empty contact
     * map and no application context.
     */
    private ContactsProvider() {
        if (MasterService.isReady()) {
            try {
                mApplicationContext = new WeakReference<>(MasterService.instance().getApplicationContext());
                mLc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
                // Defines accounts settings
                LpConfig lpConfig = LinphonePreferences.instance().getConfig();
                // An account with no stored user name gives "", which then matches no contact user
                // name unless a record's name is also empty.
                mUsername = lpConfig.getString("auth_info_0", "username", "");
                lpConfig.setString("auth_info_0", "passwd", PasswordStore.getInstance(mApplicationContext.get()).getPassword());

                String pb_dir = mApplicationContext.get().getFilesDir() + "/" + "phonebook/";

                mPbDirectory = new File(pb_dir);
                mPhonebookDb = new File(pb_dir + "phonebook.db");

                // Both the directory and the database file must exist to load locally; otherwise
                // the directory is created and a download is started, which loads contacts once it
                // finishes.
                if (mPbDirectory.exists() && mPhonebookDb.exists()) {
                    mLc.initPhonebook(pb_dir);

                    // Get contacts
                    getContactsFromDb();
                } else {
                    mPbDirectory.mkdir();
                    downloadContacts();
                }
            } catch (Exception e) {
                // Failures are only recorded, and the half-initialised instance is still returned
                // by getInstance().
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    public static ContactsProvider getInstance() {
        if (ourInstance == null) {
            ourInstance = new ContactsProvider();
        }
        return ourInstance;
    }

    /**
     * Lets callers reset the provider without creating one just to clear it.
     */
    public static void clearIfInitialised() {
        if (ourInstance != null) {
            ourInstance.clear();
        }
    }

    /**
     * Usually set after getInstance(), so events fired during construction can reach only an
     * earlier listener.
     */
    public synchronized void setContactsListener(FetchContactsListener listener) {
        mFetchContactsListener = listener;
    }

    /**
     * Case-insensitive substring match on full name, so "ann" matches "Joanna". An empty value
     * returns an empty list, and the result is sorted by the contacts' natural order.
     */
    public List<LinphoneContact> filterContactsBy(String value) {
        List<LinphoneContact> contacts = new ArrayList<>();

        if (!value.isEmpty()) {
            // Streams are used from API 24 upward; the older loop gives the same result,
            // lower-casing names with the default locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contacts = mContacts.values().stream().filter(c -> c.getFullName().toLowerCase().contains(value.toLowerCase())).collect(Collectors.toList());
            } else {
                for (LinphoneContact contact : mContacts.values()) {
                    if (contact.getFullName().toLowerCase(Locale.getDefault()).contains(value.toLowerCase())) {
                        contacts.add(contact);
                    }
                }
            }
        }

        // Make sure we return sorted results
        Collections.sort(contacts);
        return contacts;
    }

    /**
     * Returns the first contact whose address user name equals value exactly, for example "alice";
     * returns null for an empty value or no match.
     */
    public LinphoneContact findContactByUsername(String value) {
        if (!value.isEmpty()) {
            for (LinphoneAddress address : mContacts.keySet()) {
                String username = address.getUserName();
                if (username != null && !username.isEmpty() && username.equals(value)) {
                    return mContacts.get(address);
                }
            }
        }

        return null;
    }

    /**
     * Matches against the URI-only form of each key, for example "sip:alice@" plus the domain, and
     * returns the contact; returns null when nothing matches.
     */
    public LinphoneContact findContactByAddress(String value) {
        if (!value.isEmpty()) {
            for (LinphoneAddress address : mContacts.keySet()) {
                String tmp = address.asStringUriOnly();
                if (tmp.equals(value)) {
                    return mContacts.get(address);
                }
            }
        }

        return null;
    }

    public LinphoneContact getRegisteredAccount() {
        return mRegisteredAccount;
    }

    /**
     * Same exact URI match as findContactByAddress(), but returns the map key so callers get the
     * core's address object.
     */
    public LinphoneAddress getLinphoneAddressForString(String contactAddress) {
        if (!contactAddress.isEmpty()) {
            for (LinphoneAddress address : mContacts.keySet()) {
                String tmp = address.asStringUriOnly();
                if (tmp.equals(contactAddress)) {
                    return address;
                }
            }
        }

        return null;
    }

    /**
     * Returns a sorted copy, so changes to the list do not affect the provider's map.
     */
    public List<LinphoneContact> getContactsList() {
        List<LinphoneContact> contacts = new ArrayList<>(mContacts.values());
        Collections.sort(contacts);

        return contacts;
    }

    /**
     * Rebuilds the contact map from the core's phonebook. It asks for the contact count, then
     * every record, and reports onStart and onFinish around the parsing. A count of zero or less
     * finishes at once with an empty list. If the database file is missing, it asks the listener
     * to allow a download instead.
     */
    public void getContactsFromDb() throws LinphoneCoreException {
        Context context = mApplicationContext.get();
        if (mPhonebookDb != null && mPhonebookDb.exists()) {
            // Clear previous contacts
            mContacts.clear();

            int numContacts = mLc.phonebookGetContacts();

            if (numContacts <= 0) {
                if (mFetchContactsListener != null) {
                    mFetchContactsListener.onFinish(new ArrayList<LinphoneContact>(mContacts.values()));
                }
                return;
            }

            if (mFetchContactsListener != null) {
                mFetchContactsListener.onStart(context.getString(R.string.contact_list_retrieve_message));
            }

            String[] contacts = mLc.phonebookGetAllContacts();
            // A null or empty array loads no contacts.
            if (contacts != null && contacts.length > 0) {
                for (String contact : contacts) {
                    if (contact != null && !contact.isEmpty()) {
                        // Records are ';'-separated. Fields 1, 2 and 3 give the user name, full
                        // name and device type, and field 0 is not read. A user name "alice"
                        // becomes "sip:alice@" followed by Utils.getDomain().
                        String[] data = contact.split(";");

                        LinphoneContact lc = new LinphoneContact();
                        String userName = data[1];
                        String rawLinphoneAddress = "sip:" + userName + "@" + Utils.getDomain();
                        LinphoneNumberOrAddress addr = new LinphoneNumberOrAddress(rawLinphoneAddress, true);
                        LinphoneAddress linphoneAddress = mLc.interpretUrl(rawLinphoneAddress);
                        lc.addNumberOrAddress(addr);
                        lc.setFullName(data[2]);
                        lc.setDeviceType(data[3]);

                        // Records with the same address replace one another in the map, so the
                        // last one read wins.
                        if (!mUsername.equals(userName)) {
                            mContacts.put(linphoneAddress, lc);
                        } else {
                            mRegisteredAccount = lc;
                        }
                    } else {
                        Timber.d("Could not decrypt contact.");
                    }
                }
            }

            if (mFetchContactsListener != null) {
                // The listener receives an unsorted copy of the map's values.
                mFetchContactsListener.onFinish(new ArrayList<LinphoneContact>(mContacts.values()));
            }
        } else {
            if (mFetchContactsListener != null) {
                String title = context.getString(R.string.title_error);
                String msg = context.getString(R.string.download_reason_db_deleted);
                mFetchContactsListener.onRequestDownloadPermission(title, msg);
            }
        }
    }

    /**
     * Starts an asynchronous download of the phonebook into "data.bin.tmp" in the phonebook
     * directory. Completion, progress and errors arrive through mFileTransferListener.
     */
    public void downloadContacts() {
        Context context = mApplicationContext.get();
        File phonebook = new File(context.getFilesDir() + "/phonebook/");
        if (!phonebook.exists()) {
            phonebook.mkdir();
        }

        File phonebookTmpFile = new File(context.getFilesDir() + "/phonebook/" + PHONEBOOK_FILENAME + ".tmp");
        // The host is looked up with Utils.getServerIP() for the current domain, and the request
        // asks update.php for the phonebook over HTTPS.
        String url = "https://" + Utils.getServerIP(context, Utils.getDomain()) + "/update.php?phonebook=true";
        if (mFetchContactsListener != null) {
            mFetchContactsListener.onStart(context.getString(R.string.contact_list_download_message));
        }

        new FileDownloadTask(mFileTransferListener, phonebookTmpFile, -1).execute(url);
    }

    /**
     * Drops the loaded contacts and the shared instance; a listener set on this object is not
     * carried to the next instance.
     */
    public void clear() {
        mRegisteredAccount = null;
        mContacts.clear();

        ourInstance = null;
    }

    /**
     * Replaces the shared instance at once, so the constructor runs again and either reloads the
     * local database or starts a new download.
     */
    public void refreshPhonebookInstance() {
        clear();
        ourInstance = new ContactsProvider();
    }

    /**
     * onStart opens a load or download and onProgressUpdate reports download percentage. onFinish
     * or onError ends the run, and onRequestDownloadPermission is sent when the local database is
     * missing.
     */
    public interface FetchContactsListener {
        void onStart(String message);

        void onError(String message);

        void onFinish(List<LinphoneContact> contacts);

        void onRequestDownloadPermission(String title, String message);

        void onProgressUpdate(int progress);
    }
}
