/*
 * Static helpers and constants for preference keys, intent actions and extras, XML tag names,
 * storage paths and server endpoints. The wrap* methods build small XML envelopes for chat text,
 * locations, deletions and file transfers under an "xml" root and serialise them through
 * convertDocumentToString. extractValueFromTag, extractMessageType and replaceUrlInTag parse such
 * strings back, picking UTF-16 or UTF-8 bytes with the same surrogate test, containsEmojis, that
 * the writers use. Other helpers read account data from the Linphone core only when a live core
 * exists, parse the update descriptor file, and handle dates, files, preferences and network
 * probes. Many of them report an exception to Crashlytics and return a default value instead of
 * throwing. No mutable state is kept: the only shared object is the DocumentBuilderFactory.
 */
package com.selreto.helpers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.common.io.Files;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.SecureFileInfo;
import com.selreto.services.MasterService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneUtils;
import org.linphone.R;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import timber.log.Timber;

/**
 * Holds only static members, so each helper depends only on its arguments, the shared XML factory,
 * shared preferences or the Linphone core.
 */
public class Utils {
    public static final String NTF_CONNECTIVITY_TAG = "connectivityNotif";
    public static final String NTF_CHANNEL = "appNotifications";
    /**
     * Equals what convertVersionToInt yields for "3.9.0": 3 × 1,000,000 + 9 × 1,000 + 0 =
     * 3,009,000. It can therefore be compared directly with other versions encoded the same way.
     */
    public final static int AUTO_SAS_V1_COMPATIBILITY_VERSION = 3009000;
    public final static int SAS_RESET = 0;
    public final static int SAS_SUCCESS = 1;
    public final static String ENROLMENT_SCRIPT = "/update.php?enrol=true";
    /**
     * The XML_* tags name the child elements written by the wrap methods and looked up by
     * extractValueFromTag. Renaming one stops the readers from finding that value in envelopes
     * built with the old name.
     */
    public final static String XML_MESSAGE_TAG = "message";
    public final static String XML_REPLY_TAG = "reply";
    public final static String XML_FORWARD_TAG = "forward";
    public final static String XML_LONGITUDE_TAG = "long";
    public final static String XML_LATITUDE_TAG = "lat";
    public final static String XML_KEY_TAG = "key";
    public final static String XML_INIT_VECTOR_TAG = "ivBase64";
    public final static String XML_MESSAGETYPE_TAG = "messageType";
    public final static String XML_MESSAGE_ID_TAG = "messageID";
    public final static String XML_ORIGIN_TAG = "originator";
    public final static String XML_PERMISSIONS_TAG = "permissions";
    public final static String XML_NTQ_TIME_TAG = "ntqTime";
    public final static String XML_FILENAME_TAG = "fileName";
    public final static String XML_CREATION_TIME_TAG = "creationTime";
    public final static String XML_FILESIZE_TAG = "fileSize";
    public final static String XML_MIMETYPE_TAG = "mimeType";
    public final static String XML_SCREENSHOT_TAG = "screenShot";
    public final static String XML_URL_TAG = "url";
    /**
     * These values, 1 to 5, are written as text into the messageType element and read back by
     * extractMessageType. That method falls back to TEXT_MESSAGE_TYPE when the element is missing
     * or unreadable.
     */
    public static final int TEXT_MESSAGE_TYPE = 1;
    public static final int FILE_MESSAGE_TYPE = 2;
    public static final int LOCATION_MESSAGE_TYPE = 3;
    public static final int DELETE_OR_DECRYPTION_FAILED_MESSAGE_TYPE = 4;
    public static final int OTHER_TYPE = 5;
    public static final int NO_COMPRESSION = 100;
    public static final int SMALL_COMPRESSION = 25;
    public static final int MEDIUM_COMPRESSION = 50;
    public static final int LARGE_COMPRESSION = 75;
    /**
     * The wrap methods always emit a reply element, so passing this value produces an empty reply
     * element rather than omitting it.
     */
    public static final String NO_REPLY = "";
    public static final String IMAGE_DIRECTORY = "/images/";
    public static final String VIDEO_DIRECTORY = "/videos/";
    public static final String AUDIO_DIRECTORY = "/audio/";
    public static final String AUDIO_RECORDING_MIMETYPE = "audio/mp4";
    public static final String DOCUMENTS_DIRECTORY = "/documents/";
    public static final String PHONEBOOK_DIRECTORY = "/phonebook/";
    public static final String PHONEBOOK_DB_NAME = "phonebook.db";
    /**
     * The database names begin with a slash because purgeUserData appends them directly to a
     * directory path string.
     */
    private static final String CHAT_DATABASE_NAME = "/linphone-history.db";
    public static final String XMPP_CRYPTO_DB = "/crypto_db.sqlite";
    private static final String KEYX_DATABASE_NAME = "/association.db";
    private static final String CALL_LOG_DATABASE_NAME = "/linphone-log-history.db";
    /**
     * This is the root element of every envelope. The readers never check its name: they simply
     * take the document's first child as the root.
     */
    private static final String XML_ROOT_TAG = "xml";
    public static final String DESKTOP_PHONE_IDENTIFIER = "SRTP-capable phone";
    public static final String URI_AUTHORITY = "com.selreto.H10P.FileProvider";
    public static final String GENERIC_MIME_TYPE = "application/octet-stream";
    /**
     * One factory is shared by every XML helper, and each call asks it for a fresh DocumentBuilder
     * rather than keeping a builder between calls.
     */
    private static final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    public static final String LOCATION_MIMETYPE = "application/gpx+xml";
    public static final String H10_PHONEBOOK_VERSION = "com.selreto.H10.PHONEBOOK_VERSION";
    public static final String H10_AUTO_SAS_VERSION = "com.selreto.H10.AUTO_SAS_VERSION";
    public static final String H10_SOFTPHONE_CONFIG_VERSION = "com.selreto.H10.SOFTPHONE_CONFIG_VERSION";
    public final static String SECURE_ITEM_TAG = "H10_SECURE_STORE_ITEM";
    /**
     * The endpoint paths start with a slash so they can follow a host name directly, as
     * pingServerAddress does with SERVER_STATUS_ENDPOINT.
     */
    public final static String SERVER_UPLOAD_SCRIPT = "/p2p.php";
    public final static String PUSH_NOTIF_ENDPOINT = "/mobileapi.php";
    public final static String SERVER_STATUS_ENDPOINT = "/v2/online/status.html";
    public final static String PHONEBOOK_SCRIPT = "/update.php?phonebook=true";
    public final static String UPDATE_CHECK_SCRIPT = "/update.php?xml=true";
    public final static String UPDATE_FILE_PATH = "/update.xml";
    public final static String PRE_PROVISIONING_SCRIPT = "/preprovisioning.php";
    public final static String BACKUPS_FOLDER_NAME = "/backups/";
    public final static String SECURE_FOLDER_NAME = "/secure_storage/";
    public final static String SECURE_CACHE_FOLDER_NAME = "/cache_storage/";
    public final static String CHAT_ROOM_FOLDER = "/chatrooms/";
    public final static String NON_VITAL_PREFS = "ntqPrefs";
    /**
     * 2^30 bytes, that is 1 GiB.
     */
    public final static long MAX_FILE_SECURE_STORE_SIZE = 1073741824;
    /**
     * 2^25 bytes, that is 32 MiB.
     */
    public final static long MAX_FILE_TRANSFER_SIZE = 33554432;
    public final static long MIN_FILE_TRANSFER_SIZE = 1024;
    /**
     * The restriction values 0, 1, 2 and 4 are distinct powers of two, so each occupies its own
     * bit of an int.
     */
    public static final int FILE_NO_RESTRICTION = 0;
    public static final int FILE_EXPORT_RESTRICTION = 1;
    public static final int FILE_FORWARD_RESTRICTION = 2;
    public static final int FILE_UPDATE_RESTRICTION = 4;
    public static final String XMPP_COMMAND_ELEMENT_ATTRIBUTE = "msg-id";
    public static final String XMPP_MESSAGE_ELEMENT_NAME = "command";
    public static final String XMPP_READ_ELEMENT_NAMESPACE = "urn:xmpp:receipts";
    public static final String XMPP_READ_ELEMENT_NAME = "read";
    public static final String XMPP_READ_ELEMENT_ATTRIBUTE = "id";
    public static final String XMPP_MUCSUB_NAMESPACE = "urn:xmpp:mucsub:0";
    public static final String XMPP_SUBSCRIBE_ELEMENT_NAME = "subscribe";
    public static final String XMPP_UNSUBSCRIBE_ELEMENT_NAME = "unsubscribe";
    public static final String XMPP_SUBSCRIPTIONS_ELEMENT_NAME = "subscriptions";
    public static final String XMPP_EVENT_ELEMENT_NAME = "event";
    public static final String XMPP_EVENT_ELEMENT_NAMESPACE = "http://jabber.org/protocol/pubsub#event";
    public static final String XMPP_REMOTE_DELETE_COMMAND_ELEMENT_NAMESPACE = "db:remote-delete";
    public static final String XMPP_RESEND_COMMAND_ELEMENT_NAMESPACE = "db:resend";
    public static final String XMPP_ADD_USER_INFO_ELEMENT_NAMESPACE = "ntq:muc:add";
    public static final String XMPP_REMOVE_USER_INFO_ELEMENT_NAMESPACE = "ntq:muc:remove";
    public static final String XMPP_REPLACE_COMMAND_ELEMENT_NAMESPACE = "db:replace";
    public static final String XMPP_ITEM_ELEMENT_NAME = "item";
    public static final String XMPP_ARCHIVED_ELEMENT_NAME = "archived";
    public static final String XMPP_ARCHIVED_ELEMENT_ATTRIBUTE = "id";
    public static final String XMPP_ARCHIVED_ELEMENT_NAMESPACE = "urn:xmpp:mam:tmp";
    public static final String XMPP_EVENT_ITEMS_NODE_CONFIG = "urn:xmpp:mucsub:nodes:config";
    public static final String XMPP_EVENT_ITEMS_NODE_AFFILIATIONS = "urn:xmpp:mucsub:nodes:affiliations";
    public static final String XMPP_EVENT_ITEMS_NODE_MESSAGES = "urn:xmpp:mucsub:nodes:messages";
    public static final String XMPP_ITEM_ELEMENT_NAMESPACE = "ntq:item:user";
    public static final String XMPP_INFO_ELEMENT_NAME = "info";
    public static final int XMPP_MSG_INCOMING = 0;
    public static final int XMPP_MSG_OUTGOING = 1;
    public static final int XMPP_MSG_TYPE_INFO = 2;
    public static final String XMPP_MSG_PROTOCOL = "xmppMessaging";
    /**
     * The message states run from -1 to 3. getXMPPMessageStatus maps 0 to 3 to a letter and colour
     * and sends -1, or any other value, to its default branch.
     */
    public static final int XMPP_MSG_STATE_ERROR = -1;
    public static final int XMPP_MSG_STATE_INITIAL = 0;
    public static final int XMPP_MSG_STATE_SENT_TO_SERVER = 1;
    public static final int XMPP_MSG_STATE_DELIVERED_TO_USER = 2;
    public static final int XMPP_MSG_STATE_READ = 3;
    public static final int XMPP_MSG_UNREAD = 0;
    public static final int XMPP_MSG_READ = 1;
    public static final String XMPP_GROUPS_PREFS = "groups";
    public static final String XMPP_GROUPAFFILIATION_PREFS = "groupAffiliation";
    public static final String XMPP_GROUPTYPE_PREFS = "groupType";
    public static final String XMPP_UNREAD_PREFS = "unread";
    public static final int XMPP_INPUT_CHAR_LIMIT = 2500;
    public static final String INTENT_ACTION_NEW_GROUPCHAT = "newGroupChat";
    public static final String INTENT_GROUP_TITLE = "groupName";
    public static final String INTENT_OPEN_CHAT_ADDRESS = "SipUri";
    public static final String INTENT_ACTION_CONTACTS_FRAGMENT = "contactsFragment";
    public static final String INTENT_ACTION_GROUPCHAT_CONTACTS_FRAGMENT = "groupContactsFragment";
    public static final String INTENT_ACTION_SECURE_STORE_FRAGMENT = "secureStoreFragment";
    public static final String INTENT_ACTION_DEBUG_SETTINGS = "debugSettingsFragment";
    public static final String INTENT_ACTION_START_XMPP_SERVICE = "startXmppService";
    public static final String INTENT_ACTION_CREATE_GROUP = "createNewGroup";
    public static final String INTENT_ACTION_ANSWER_CALL = "answerCall";
    public static final String INTENT_ACTION_DECLINE_CALL = "declineCall";
    public static final String INTENT_ACTION_BACKUP = "backupFiles";
    public static final String INTENT_ACTION_CREDENTIAL_CHANGE = "invalidCredentials";
    public static final String INTENT_ACTION_REGISTER_INCOMING_LISTENER = "xmppGroupCreated";
    public static final String INTENT_ACTION_RESTORE = "restoreFiles";
    public static final String INTENT_ACTION_UNAUTHORIZED = "unauthorized";
    public static final String INTENT_ACTION_PUSH_RECEIVED = "pnReceivedSuccessfully";
    public static final String INTENT_ACTION_GO_TO_CHAT = "goToChat";
    public static final String INTENT_ACTION_XMPP_CONNECTION_STATE = "xmppConnectionState";
    public static final String INTENT_EXTRA_NEW_GROUPCHAT = "newGroupChat";
    public static final String INTENT_EXTRA_CAMERA_FILE = "cameraFile";
    public static final String INTENT_EXTRA_FILE_URI = "UriOfPickedImage";
    public static final String INTENT_EXTRA_GROUP_ADDRESS = "groupAddress";
    public static final String INTENT_EXTRA_USER_UNLOCKED = "app_unlocked";
    public static final String INTENT_EXTRA_CONTACT = "contact";
    public static final String HUAWEI_MOBILE_SERVICES = "huaweiMobileServices";
    public static final String DATABASE_MIGRATION = "databaseMigration";
    /**
     * 2 × 1024 × 1024 = 2,097,152 bytes. It is exposed only through getAutoDownloadLimit.
     */
    private static final long AUTO_DOWNLOAD_LIMIT = 2 * 1024 * 1024;
    public static final long LOCKED_OUT_TIME = 10000;
    public static final String SIP_TO_XMPP_MIGRATION = "sipToXMPPMigration";
    public static final String INTENT_ACTION_FORWARD_MESSAGES = "forwardTo";
    public static final String INTENT_ACTION_XMPP_PING = "xmppPing";
    public static final String DOWNLOADED = "DOWNLOAD_COMPLETE";
    public static final String UPLOADED = "UPLOAD_COMPLETE";
    public static final String INTENT_ACTION_SHARE_FILE_FROM_STORAGE = "shareFileFromStorage";
    public static final String INTENT_EXTRA_LOAD_THUMBNAILS = "autoLoadThumbs";
    public static final String INTENT_EXTRA_LOG_ITEMS = "logItem";
    public static final String INTENT_EXTRA_FILE_FROM_STORAGE = "fileFromStorage";
    public static final String INTENT_EXTRA_SHARE_TO_FROM_STORAGE = "shareWith";
    public static final String INTENT_EXTRA_SHARE_TO_GROUP_FROM_STORAGE = "shareWithGroup";
    public static final String INTENT_EXTRA_FORWARD_MESSAGES = "messagesToForward";
    public static final String INTENT_EXTRA_FORWARD_FROM = "jid";
    public static final String INTENT_EXTRA_XMPP_PING = "xmppPingMs";
    public static final String PING_TEST_REQUESTED = "PING_TEST_REQUESTED";
    public static final String NTQ_PREFS_PREVIOUS_USER_KEY = "previousUser";
    public static final String PING_JOB_TAG = "pingBackgroundJob";
    public static final String PING_PREF_KEY = "LAST_PN_TIME";
    public static final String PING_MESSAGE_TAG = "Message";
    public static final String PING_RESPONSE_TAG = "Result";
    public static final String CHATROOM_SETTINGS = "_chatSettings";
    public static final int BUNDLE_SIZE = 100;
    public static final String BUNDLE_EXTRA_ADDRESS = "contactAddress";
    public static final String BUNDLE_EXTRA_GROUP_JID = "groupJid";
    public static final String BUNDLE_EXTRA_MESSAGE_INFO = "messageInfo";
    public static final String BUNDLE_EXTRA_MESSAGE_TIMESTAMP = "messageTimestamp";
    public static final String BUNDLE_EXTRA_SETTINGS_TITLE = "settingsTitle";
    public static final String BUNDLE_EXTRA_SHOW_SEND_BTN = "showSendBtn";
    public static final String BUNDLE_EXTRA_URI = "fileUri";
    public static final String BUNDLE_EXTRA_RECIPIENT_UUID = "recipientUUID";
    public static final String BUNDLE_EXTRA_PN_RESP = "pnRespTime";
    public static final String BUNDLE_EXTRA_PN_REQ_TIME = "pnReqTime";
    public static final String BUNDLE_EXTRA_RECIPIENT_USERNAME = "recipientUsername";
    public static final String BUNDLE_EXTRA_MIMETYPE = "mimeType";
    public static final String BUNDLE_EXTRA_SECURE_FILE_INFO = "fileInfo";
    public static final String NEW_XMPP_MESSAGE_FROM_JID = "newXmppMessageFromJid";
    public static final String BUNDLE_EXTRA_XMPP_CONNECTION_STATE = "reconnectingIn";
    public static final String INTENT_EXTRA_ERROR_CODE = "errorCode";
    public static final int ERROR_CODE_ROOT_DETECTED = 1;
    public static final int NTF_CONNECTIVITY_ID = 1001;
    public static final String INTENT_EXTRA_ADD_PARTICIPANTS_GROUPCHAT = "addParticipantsGroupChat";

    /**
     * Reads the sip/client_cert_chain entry from the core's config. It returns null if the manager
     * was never created or is destroyed, if the entry is absent, or if the lookup throws; a thrown
     * exception goes to Crashlytics.
     */
    public static String getUserCertificatePath() {
        String certPath = null;
        try {
            if (LinphoneManager.isInstanciated()) {
                LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
                if (lc != null) {
                    certPath = lc.getConfig().getString("sip", "client_cert_chain", null);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return certPath;
    }

    /**
     * Reads sip/client_cert_key with the same guards and fallbacks as getUserCertificatePath.
     */
    public static String getUserKeyPath() {
        String keyPath = null;
        try {
            if (LinphoneManager.isInstanciated()) {
                LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
                if (lc != null) {
                    keyPath = lc.getConfig().getString("sip", "client_cert_key", null);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return keyPath;
    }

    /**
     * Returns null only when no live core is available. Any exception raised by the core call
     * propagates to the caller.
     */
    public static String getPrivateKeyPassword() {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null)
            return null;

        return lc.getPrivateKeyPassword(lc.getConfig());
    }

    /**
     * Looks the name's extension up in Android's MimeTypeMap. A name without a dot yields an empty
     * extension, and an unrecognised extension falls back to application/octet-stream.
     */
    public static String getFileType(File file) {
        String extension = Files.getFileExtension(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        if (mimeType == null || mimeType.isEmpty()) {
            return GENERIC_MIME_TYPE;
        }

        return mimeType;
    }

    /**
     * Prefers the username saved in the ntqPrefs preferences. When ctx is null or the stored value
     * is empty, it falls back to getUsername(), which reads the first auth entry and can itself
     * return "".
     */
    public static String getUsername(Context ctx) {
        String username = "";
        if (ctx != null) {
            username = ctx.getSharedPreferences(Utils.NON_VITAL_PREFS, Context.MODE_PRIVATE).getString("username", "");
        }

        // fall back to the username of the first SIP account
        return username.isEmpty() ? getUsername() : username;
    }

    /**
     * Returns the call only when exactly one call is running or paused. With no calls, two or more
     * calls, or a null core, it returns null.
     */
    public static LinphoneCall getCurrentCall(LinphoneCore lc) {
        if (lc != null) {
            List<org.linphone.core.LinphoneCall> calls = LinphoneUtils.getRunningOrPausedCalls(lc);

            if (calls.size() == 1) {
                return calls.get(0);
            }
        }

        return null;
    }

    /**
     * Compares Build.MANUFACTURER with a fixed name, ignoring case.
     */
    public static boolean isHuawei() {
        return Build.MANUFACTURER.equalsIgnoreCase("Huawei");
    }

    /**
     * Same case-insensitive manufacturer comparison against a different fixed name.
     */
    public static boolean isHytera() {
        return Build.MANUFACTURER.equalsIgnoreCase("Hytera");
    }

    /**
     * Probes the microphone by configuring and starting a MediaRecorder that writes to a scratch
     * file in the cache directory. Any exception from a setter, prepare or start marks the
     * microphone as unavailable.
     */
    public static boolean isMicAvailable(Context ctx) {
        MediaRecorder recorder = new MediaRecorder();
        boolean recording = true;

        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            recorder.setOutputFile(new File(ctx.getCacheDir(), "MediaUtil#micAvailTestFile").getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception exception) {
            recording = false;
        }

        // release runs on both the success and the failure path, so the probe never keeps the
        // recorder open. It also ends the recording that start began.
        recorder.release();
        return recording;
    }

    /**
     * Builds an ordinary text toast and centres its message TextView when the toast still exposes
     * its default view. When getView() returns null, the toast is returned unchanged. The caller
     * must still call show().
     */
    static public Toast getTextCenteredToast(Context ctx, CharSequence text, int duration) {
        Toast toast = Toast.makeText(ctx, text, duration);
        TextView messageTxtView = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);

        if (messageTxtView != null) {
            messageTxtView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }

        return toast;
    }

    /**
     * Same as the CharSequence overload, except the text comes from a string resource id.
     */
    static public Toast getTextCenteredToast(Context ctx, int text, int duration) {
        Toast toast = Toast.makeText(ctx, text, duration);
        TextView messageTxtView = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);

        if (messageTxtView != null) {
            messageTxtView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }

        return toast;
    }

    /**
     * Emits children in this order: messageID (a fresh random UUID), message, reply, an optional
     * forward flag "1", messageType 1, then ntqTime. On any failure it reports to Crashlytics and
     * returns "".
     */
    public static String wrapTextMessageInXml(String text, String reply, boolean forward)
    {
        String xmlMessage = "";

        try {
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document doc = builder.newDocument();
            Element rootElement = doc.createElement(XML_ROOT_TAG);
            String msgId = UUID.randomUUID().toString();
            Element msgIDElement = doc.createElement(XML_MESSAGE_ID_TAG);
            msgIDElement.setTextContent(msgId);
            rootElement.appendChild(msgIDElement);

            // Only the message text is tested for surrogates. If it contains any, the declaration
            // names UTF-16; otherwise it names UTF-8.
            boolean encodingUTF16 = containsEmojis(text);

            Element messageElement = doc.createElement(XML_MESSAGE_TAG);
            messageElement.setTextContent(text);
            rootElement.appendChild(messageElement);

            Element replyElement = doc.createElement(XML_REPLY_TAG);
            // A null reply still leaves an empty reply element, because setTextContent(null) adds
            // no text child.
            replyElement.setTextContent(reply);
            rootElement.appendChild(replyElement);

            if (forward) {
                Element forwardElement = doc.createElement(XML_FORWARD_TAG);
                forwardElement.setTextContent("1");
                rootElement.appendChild(forwardElement);
            }

            Element messageTypeElement = doc.createElement(XML_MESSAGETYPE_TAG);
            messageTypeElement.setTextContent(String.valueOf(TEXT_MESSAGE_TYPE));
            rootElement.appendChild(messageTypeElement);

            // Milliseconds multiplied by 1000 give microseconds; for example, a reading of 1,500
            // ms is written as 1500000.
            long creationTime = System.currentTimeMillis() * 1000;

            Element creationTimeElement = doc.createElement(XML_NTQ_TIME_TAG);
            creationTimeElement.setTextContent(String.valueOf(creationTime));
            rootElement.appendChild(creationTimeElement);

            // The root is attached after all its children are added, so the document has exactly
            // one top-level node. The readers depend on this when they call getFirstChild().
            doc.appendChild(rootElement);

            xmlMessage = convertDocumentToString(doc, encodingUTF16);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return xmlMessage;
    }

    /**
     * Builds a type 4 envelope. The messageID is taken from the caller instead of a new UUID, and
     * no forward element is written. Failures are reported to Crashlytics and return "".
     */
    public static String wrapDeleteMessageInXml(String text, String reply, String msgID)
    {
        String xmlMessage = "";

        try {
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document doc = builder.newDocument();
            Element rootElement = doc.createElement(XML_ROOT_TAG);
            Element msgIDElement = doc.createElement(XML_MESSAGE_ID_TAG);
            msgIDElement.setTextContent(msgID);
            rootElement.appendChild(msgIDElement);

            boolean encodingUTF16 = containsEmojis(text);

            Element messageElement = doc.createElement(XML_MESSAGE_TAG);
            messageElement.setTextContent(text);
            rootElement.appendChild(messageElement);

            Element replyElement = doc.createElement(XML_REPLY_TAG);
            replyElement.setTextContent(reply);
            rootElement.appendChild(replyElement);

            Element messageTypeElement = doc.createElement(XML_MESSAGETYPE_TAG);
            messageTypeElement.setTextContent(String.valueOf(DELETE_OR_DECRYPTION_FAILED_MESSAGE_TYPE));
            rootElement.appendChild(messageTypeElement);

            long creationTime = System.currentTimeMillis() * 1000;

            Element creationTimeElement = doc.createElement(XML_NTQ_TIME_TAG);
            creationTimeElement.setTextContent(String.valueOf(creationTime));
            rootElement.appendChild(creationTimeElement);

            doc.appendChild(rootElement);

            xmlMessage = convertDocumentToString(doc, encodingUTF16);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return xmlMessage;
    }

    /**
     * Same layout and the same type 4 as the deletion envelope, but with no ntqTime element, so
     * extractValueFromTag returns "" for that tag.
     */
    public static String wrapDecryptionFailedMessageInXml(String text, String reply, String msgID)
    {
        String xmlMessage = "";

        try {
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document doc = builder.newDocument();
            Element rootElement = doc.createElement(XML_ROOT_TAG);
            Element msgIDElement = doc.createElement(XML_MESSAGE_ID_TAG);
            msgIDElement.setTextContent(msgID);
            rootElement.appendChild(msgIDElement);

            boolean encodingUTF16 = containsEmojis(text);

            Element messageElement = doc.createElement(XML_MESSAGE_TAG);
            messageElement.setTextContent(text);
            rootElement.appendChild(messageElement);

            Element replyElement = doc.createElement(XML_REPLY_TAG);
            replyElement.setTextContent(reply);
            rootElement.appendChild(replyElement);

            Element messageTypeElement = doc.createElement(XML_MESSAGETYPE_TAG);
            messageTypeElement.setTextContent(String.valueOf(DELETE_OR_DECRYPTION_FAILED_MESSAGE_TYPE));
            rootElement.appendChild(messageTypeElement);

            doc.appendChild(rootElement);

            xmlMessage = convertDocumentToString(doc, encodingUTF16);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return xmlMessage;
    }

    /**
     * Builds a location envelope whose mimeType is application/gpx+xml. The long and lat elements
     * hold the given strings unchanged, with no numeric check. The declaration always names UTF-8,
     * and a failure is only printed before "" is returned.
     */
    public static String wrapLocationMessageInXml(String latitude, String longitude, String reply, boolean forward)
    {
        String xmlMessage = "";

        try {
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document doc = builder.newDocument();
            Element rootElement = doc.createElement(XML_ROOT_TAG);
            String msgId = UUID.randomUUID().toString();
            Element msgIDElement = doc.createElement(XML_MESSAGE_ID_TAG);
            msgIDElement.setTextContent(msgId);
            rootElement.appendChild(msgIDElement);

            Element mimeTypeElement = doc.createElement(XML_MIMETYPE_TAG);
            mimeTypeElement.setTextContent(LOCATION_MIMETYPE);
            rootElement.appendChild(mimeTypeElement);

            Element longitudeElement = doc.createElement(XML_LONGITUDE_TAG);
            longitudeElement.setTextContent(longitude);
            rootElement.appendChild(longitudeElement);

            Element latitudeElement = doc.createElement(XML_LATITUDE_TAG);
            latitudeElement.setTextContent(latitude);
            rootElement.appendChild(latitudeElement);

            Element replyElement = doc.createElement(XML_REPLY_TAG);
            replyElement.setTextContent(reply);
            rootElement.appendChild(replyElement);

            if (forward) {
                Element forwardElement = doc.createElement(XML_FORWARD_TAG);
                forwardElement.setTextContent("1");
                rootElement.appendChild(forwardElement);
            }

            Element messageTypeElement = doc.createElement(XML_MESSAGETYPE_TAG);
            messageTypeElement.setTextContent(String.valueOf(LOCATION_MESSAGE_TYPE));
            rootElement.appendChild(messageTypeElement);

            long creationTime = System.currentTimeMillis() * 1000;

            Element creationTimeElement = doc.createElement(XML_NTQ_TIME_TAG);
            creationTimeElement.setTextContent(String.valueOf(creationTime));
            rootElement.appendChild(creationTimeElement);

            doc.appendChild(rootElement);

            xmlMessage = convertDocumentToString(doc, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return xmlMessage;
    }

    /**
     * Searches linearly by storage id and returns the first match. It returns null when nothing
     * matches or the collection is empty.
     */
    public static LinphoneChatMessage getMessageWithId(int id,
                                                          Collection<LinphoneChatMessage> collection) {
        LinphoneChatMessage message = null;

        for (LinphoneChatMessage msg : collection) {
            if (msg.getStorageId() == id) {
                message = msg;
                break;
            }
        }

        return message;
    }

    /**
     * Replaces a cached message with the copy currently held in its chat room's history, which is
     * found through the old message's To address. Nothing changes when the id is not in the list.
     */
    public static void updateMessageInList(int messageId,
                                           List<LinphoneChatMessage> list) {
        LinphoneChatMessage oldMessage = getMessageWithId(messageId, list);
        if (oldMessage == null)
            return;

        LinphoneChatRoom room = LinphoneManager.getLc().getChatRoom(oldMessage.getTo());

        LinphoneChatMessage updatedMessage = getMessageWithId(messageId,
                Arrays.asList(room.getHistory()));

        // The index is read before removal so the replacement lands in the old position; an entry
        // at index 3 is removed and its fresh copy is inserted back at 3.
        int index = list.indexOf(oldMessage);
        list.remove(oldMessage);
        list.add(index, updatedMessage);
    }

    /**
     * The message text must be one of the XML envelopes. Plain or malformed text makes
     * extractValueFromTag return "".
     */
    public static String getUrlFromMessage(final LinphoneChatMessage message) {

        return extractValueFromTag(message.getText(), XML_URL_TAG);
    }

    /**
     * Writes reply, an optional forward flag, the base64 key and IV from info, the originator,
     * permissions and creation time from its attributes, mimeType, a fresh UUID messageID, type 2,
     * fileSize, fileName, url and ntqTime. The size string is passed through unchecked. A null
     * info throws inside the try, so the method reports to Crashlytics and returns "".
     */
    public static String wrapFileTransferInXml(final String url, final String fileName, final SecureFileInfo info, final String mimeType, final String size, final String reply, final boolean forward)
    {
        String xmlMessage = "";

        try {
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document doc = builder.newDocument();
            Element rootElement = doc.createElement(XML_ROOT_TAG);

            Element replyElement = doc.createElement(XML_REPLY_TAG);
            replyElement.setTextContent(reply);
            rootElement.appendChild(replyElement);

            if (forward) {
                Element forwardElement = doc.createElement(XML_FORWARD_TAG);
                forwardElement.setTextContent("1");
                rootElement.appendChild(forwardElement);
            }

            Element keyElement = doc.createElement(XML_KEY_TAG);
            keyElement.setTextContent(info.mB64Key);
            rootElement.appendChild(keyElement);

            Element initVectorElement = doc.createElement(XML_INIT_VECTOR_TAG);
            initVectorElement.setTextContent(info.mB64InitVector);
            rootElement.appendChild(initVectorElement);

            Element fileOriginatorElement = doc.createElement(XML_ORIGIN_TAG);
            fileOriginatorElement.setTextContent(info.mFileAttributes.mOriginator);
            rootElement.appendChild(fileOriginatorElement);

            Element filePermissionsElement = doc.createElement(XML_PERMISSIONS_TAG);
            filePermissionsElement.setTextContent(String.valueOf(info.mFileAttributes.mPermissions));
            rootElement.appendChild(filePermissionsElement);

            Element fileCreationTimeElement = doc.createElement(XML_CREATION_TIME_TAG);
            fileCreationTimeElement.setTextContent(String.valueOf(info.mFileAttributes.mCreationTime));
            rootElement.appendChild(fileCreationTimeElement);

            Element mimeTypeElement = doc.createElement(XML_MIMETYPE_TAG);
            mimeTypeElement.setTextContent(mimeType);
            rootElement.appendChild(mimeTypeElement);

            String msgId = UUID.randomUUID().toString();
            Element msgIDElement = doc.createElement(XML_MESSAGE_ID_TAG);
            msgIDElement.setTextContent(msgId);
            rootElement.appendChild(msgIDElement);

            Element messageTypeElement = doc.createElement(XML_MESSAGETYPE_TAG);
            messageTypeElement.setTextContent(String.valueOf(FILE_MESSAGE_TYPE));
            rootElement.appendChild(messageTypeElement);

            Element sizeElement = doc.createElement(XML_FILESIZE_TAG);
            sizeElement.setTextContent(size);
            rootElement.appendChild(sizeElement);

            Element fileNameElement = doc.createElement(XML_FILENAME_TAG);
            fileNameElement.setTextContent(fileName);
            rootElement.appendChild(fileNameElement);

            Element urlElement = doc.createElement(XML_URL_TAG);
            urlElement.setTextContent(url);
            rootElement.appendChild(urlElement);

            long creationTime = System.currentTimeMillis() * 1000;

            Element creationTimeElement = doc.createElement(XML_NTQ_TIME_TAG);
            creationTimeElement.setTextContent(String.valueOf(creationTime));
            rootElement.appendChild(creationTimeElement);

            doc.appendChild(rootElement);

            xmlMessage = convertDocumentToString(doc, false);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return xmlMessage;
    }

    /**
     * Returns the integer in the root's first messageType child. With no such child, a non-numeric
     * value, or text that is not well-formed XML, it returns 1 (TEXT_MESSAGE_TYPE) after reporting
     * the exception.
     */
    public static int extractMessageType(String message) {
        int messageType = TEXT_MESSAGE_TYPE;

        try {
            boolean encodingUTF16 = containsEmojis(message);

            // The charset for turning the string back into bytes comes from the same surrogate
            // test the writers use. Java's UTF-16 encoder adds a byte-order mark, which the parser
            // detects.
            Charset charset = encodingUTF16 ? Charset.forName("UTF-16") : Charset.forName("UTF-8");

            ByteArrayInputStream bais = new ByteArrayInputStream(message.getBytes(charset));

            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(bais);

            // Treats the document's first child as the root. If that node is not an element, the
            // cast throws and the default type is returned.
            Element rootElement = (Element) doc.getFirstChild();

            NodeList messageElementList = rootElement.getChildNodes();

            // Every child is cast to Element, so the envelope may contain elements only. A
            // whitespace text node between them throws ClassCastException and leaves the default
            // value. Envelopes serialised here contain no such whitespace.
            for (int i = 0; i < messageElementList.getLength(); i++) {
                // iterate through the required messageElements
                Element messageElement = (Element) messageElementList.item(i);

                if (messageElement.getNodeName().equals(XML_MESSAGETYPE_TAG)) {
                    messageType = Integer.parseInt(messageElement.getTextContent());
                    break;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return messageType;
    }


    public static AbstractMap.SimpleEntry<String, Integer> getMessageStatus(LinphoneChatMessage.State state) {
        if (state.equals(LinphoneChatMessage.State.Idle)) {
            return new AbstractMap.SimpleEntry("I", R.color.grey);
        } else if (state.equals(LinphoneChatMessage.State.InProgress)) {
            return new AbstractMap.SimpleEntry("I", R.color.grey);
        } else if (state.equals(LinphoneChatMessage.State.Delivered)) {
            return new AbstractMap.SimpleEntry("S", R.color.orange);
        } else if (state.equals(LinphoneChatMessage.State.DeliveredToUser)) {
            return new AbstractMap.SimpleEntry("D", R.color.green);
        } else if (state.equals(LinphoneChatMessage.State.Displayed)) {
            return new AbstractMap.SimpleEntry("R", R.color.blue);
        } else if (state.equals(LinphoneChatMessage.State.NotDelivered)) {
            return new AbstractMap.SimpleEntry("!", R.color.error_red);
        } else {
            return new AbstractMap.SimpleEntry("I", R.color.grey);
        }
    }

    public static AbstractMap.SimpleEntry<String, Integer> getXMPPMessageStatus(int status) {
        switch (status) {

            case XMPP_MSG_STATE_INITIAL:
                return new AbstractMap.SimpleEntry("I", R.color.grey);

            case XMPP_MSG_STATE_SENT_TO_SERVER:
                return new AbstractMap.SimpleEntry("S", R.color.orange);

            case XMPP_MSG_STATE_DELIVERED_TO_USER:
                return new AbstractMap.SimpleEntry("D", R.color.green);

            case XMPP_MSG_STATE_READ:
                return new AbstractMap.SimpleEntry("R", R.color.blue);

            default:
                return new AbstractMap.SimpleEntry("!", R.color.error_red);

        }
    }

    /**
     * Formats the time of day, adding a literal 'Yesterday' or a full dd/MM/yyyy date when the
     * timestamp is not today. One of the three branches always overwrites the initial pattern.
     */
    public static String getDateTimeString(final long time) {
        Date date = new Date(time);

        String dateStringFormat = "HH:mm";
        if (DateUtils.isToday(time)) {
            dateStringFormat = "HH:mm";
        } else if (DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)) {
            dateStringFormat = "HH:mm 'Yesterday'";
        } else {
            dateStringFormat = "HH:mm dd/MM/yyyy";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(dateStringFormat, Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * Covers the same three cases as getDateTimeString but includes seconds, for example "14:05:09
     * Yesterday".
     */
    public static String getDateTimeSecondsString(final long time) {
        Date date = new Date(time);

        String dateStringFormat = "HH:mm:ss";
        if (DateUtils.isToday(time)) {
            dateStringFormat = "HH:mm:ss";
        } else if (DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)) {
            dateStringFormat = "HH:mm:ss 'Yesterday'";
        } else {
            dateStringFormat = "HH:mm:ss dd/MM/yyyy";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(dateStringFormat, Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * Returns the localized today or yesterday string from resources, and otherwise only the date
     * as dd/MM/yyyy. ctx is needed only in the first two cases.
     */
    public static String getDateOnly(final long time, final Context ctx) {
        Date date = new Date(time);

        String dateString = null;
        if (DateUtils.isToday(time)) {
            dateString = ctx.getString(R.string.date_today);
        } else if (DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)) {
            dateString = ctx.getString(R.string.date_yesterday);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            dateString = sdf.format(date);
        }

        return dateString;
    }

    /**
     * Always formats HH:mm:ss in the default time zone, with no day information.
     */
    public static String getTimeOnly(final long time) {
        Date date = new Date(time);

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * Integer division drops partial seconds before formatting, so 125,999 ms becomes 125 s and
     * shows as 02:05. Durations of an hour or more switch to H:MM:SS.
     */
    public static String getReadableDuration(final long millis) {
        return DateUtils.formatElapsedTime(millis / 1000);
    }

    /**
     * Returns the text of the first direct child of the root whose name equals tag. Nested
     * elements are not searched. It returns "" when the tag is absent, when the text is not
     * well-formed XML, or when any other failure occurs; the exception goes to Crashlytics.
     */
    public static String extractValueFromTag(String message, final String tag) {
        String value = "";

        try {
            boolean encodingUTF16 = containsEmojis(message);

            Charset charset = encodingUTF16 ? Charset.forName("UTF-16") : Charset.forName("UTF-8");

            ByteArrayInputStream bais = new ByteArrayInputStream(message.getBytes(charset));

            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(bais);

            Element rootElement = (Element) doc.getFirstChild();

            NodeList messageElementList = rootElement.getChildNodes();

            for (int i = 0; i < messageElementList.getLength(); i++) {
                // iterate through the required messageElements
                Element messageElement = (Element) messageElementList.item(i);

                if (messageElement.getNodeName().equals(tag)) {
                    value = messageElement.getTextContent();
                    break;
                }
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return value;
    }

    /**
     * Replaces the text of the first url child and re-serialises the whole document with a UTF-8
     * declaration. If there is no url child or parsing fails, the original string comes back
     * untouched.
     */
    public static String replaceUrlInTag(String message, final String newNodeValue) {
        String updatedMessage = message;

        try {
            boolean encodingUTF16 = containsEmojis(message);

            Charset charset = encodingUTF16 ? Charset.forName("UTF-16") : Charset.forName("UTF-8");

            ByteArrayInputStream bais = new ByteArrayInputStream(message.getBytes(charset));

            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(bais);

            Element rootElement = (Element) doc.getFirstChild();

            NodeList messageElementList = rootElement.getChildNodes();

            for (int i = 0; i < messageElementList.getLength(); i++) {
                // iterate through the required messageElements
                Element messageElement = (Element) messageElementList.item(i);

                if (messageElement.getNodeName().equals(Utils.XML_URL_TAG)) {
                    messageElement.setTextContent(newNodeValue);

                    messageElement.setTextContent(newNodeValue);
                    updatedMessage = convertDocumentToString(doc, false);

                    break;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return updatedMessage;
    }

    /**
     * Reads the OpenableColumns.SIZE value from the provider's cursor. It returns bytes on
     * success, -2 when reading the cursor throws (an empty cursor or a missing SIZE column gets
     * here), and -3 when the query returns no cursor. An exception thrown by query itself is not
     * caught.
     */
    public static long getSizeFromUri(Uri uri, ContentResolver contentResolver) {

        Cursor returnCursor =
                contentResolver.query(uri, null, null, null, null);

        if (returnCursor != null) {
            try {
                returnCursor.moveToFirst();
                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                return returnCursor.getLong(sizeIndex);

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return -2;
            } finally {
                if (returnCursor != null)
                    returnCursor.close();
            }
        }

        if (returnCursor != null)
            returnCursor.close();


        return -3;
    }

    /**
     * Picks an icon by substring, checking audio, then image, then video. Any other type,
     * including application types, gets the document icon. mimetype must not be null.
     */
    public static int getIconForType(String mimetype) {
        if (mimetype.contains("audio")) {
            return R.drawable.ic_audiotrack_white_24dp;
        } else if (mimetype.contains("image")) {
            return R.drawable.ic_image_white_24dp;
        } else if (mimetype.contains("video")) {
            return R.drawable.ic_videocam_white_24dp;
        }

        return R.drawable.ic_description_white_24dp;
    }

    /**
     * Maps a MIME type to a slash-wrapped subfolder by substring, checking image before video and
     * audio. Any other type goes to /documents/; for example, "video/mp4" gives "/videos/".
     */
    public static String directoryForType(String mimetype) {
        if (mimetype.contains("image")) {
            return IMAGE_DIRECTORY;
        } else if (mimetype.contains("video")) {
            return VIDEO_DIRECTORY;
        } else if (mimetype.contains("audio")) {
            return AUDIO_DIRECTORY;
        }

        return DOCUMENTS_DIRECTORY;
    }

    /**
     * Returns the domain of the first auth entry, but only when the manager exists, the core is
     * live and at least one account is configured. Otherwise, or on any exception, it returns "".
     */
    public static String getDomain() {
        String domain = "";
        try {
            if (LinphoneManager.isInstanciated()) {
                LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();

                if (lc != null && LinphonePreferences.instance().getAccountCount() > 0) {
                    domain = lc.getAuthInfosList()[0].getDomain();
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return domain;
    }

    /**
     * Reads index 0 without checking the account count, so an empty auth list throws inside the
     * try. The method then reports to Crashlytics and returns "".
     */
    public static String getUsername() {
        String username = "";
        try {
            if (LinphoneManager.isInstanciated()) {
                LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
                if (lc != null) {
                    username = lc.getAuthInfosList()[0].getUsername();
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return username;
    }

    /**
     * Logs at debug level through Timber, using the number's text as the tag. Passing s as a %s
     * argument keeps any percent signs in it from being read as format codes.
     */
    public static void hlog(int tag, String s) {
        Timber.tag(String.valueOf(tag)).d("%s", s);
    }

    /**
     * Returns a File in fileDirectory whose name is not yet taken, trying prefixed counters in
     * turn. If a.txt and (0)a.txt exist, the result is (1)a.txt. Nothing is created on disk.
     */
    public static File getUniqueFilename(String fileName, File fileDirectory) {
        String temp = fileName;
        int counter = 0;

        File myExternalFile = new File(fileDirectory + "/" + temp);

        while (myExternalFile.exists()) {
            // Each attempt prefixes the original name afresh, so prefixes never stack into names
            // like (0)(1)a.txt.
            temp = "(" + counter + ")" + fileName;
            myExternalFile = new File(fileDirectory + "/" + temp);
            counter++;
        }

        return myExternalFile;
    }

    /**
     * Chooses a short badge label by substring, checking pdf, apk, excel, msword and powerpoint in
     * that order. For example, application/vnd.ms-excel gives "xls", and an unmatched type gives
     * "file".
     */
    public static String getIconText(String mimetype) {
        if (mimetype.contains("pdf")) {
            return "pdf";
        } else if (mimetype.contains("apk")) {
            return "apk";
        } else if (mimetype.contains("excel")) {
            return "xls";
        } else if (mimetype.contains("msword")) {
            return "doc";
        } else if (mimetype.contains("powerpoint")) {
            return "ppt";
        }

        return "file";
    }

    /**
     * Builds initials from the first character of each space-separated word after removing digits
     * and the characters ;:*?<>|&'(). The result is upper-cased in the default locale. Example:
     * "alpha (beta) 3d" gives alpha, beta and d, hence "ABD". Empty words are skipped, so an empty
     * name gives "".
     */
    public static String getInitialsForName(String name) {
        StringBuilder initials = new StringBuilder();

        String[] splitName = name.split(" ");
        for (String word : splitName) {
            word = word.replaceAll("[;:*?<>|&'()0-9]", "");
            if (word.length() > 0) {
                initials.append(word.charAt(0));
            }
        }

        return initials.toString().toUpperCase(Locale.getDefault());
    }

    /**
     * Walks the root's direct children in the update descriptor. For the first Update whose first
     * child's text is "Softphone Configuration File", it returns the integer in that entry's first
     * VersionNumber descendant. It returns -1 when there is no such entry or when parsing, casting
     * or number conversion fails.
     */
    public static int getSoftphoneConfigVersionFromFile(File file) {
        int result = -1;
        try {


            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(file);

            Element rootElement = (Element) doc.getFirstChild();

            // iterate through all h10Updates
            NodeList h10UpdatesList = rootElement.getChildNodes();
            // The descriptor must have no whitespace text between elements, because each root
            // child is cast to Element and the component name is read from the Update's first
            // child node.
            for (int i = 0; i < h10UpdatesList.getLength(); i++) {
                // iterate through the required update
                Element updateElement = (Element) h10UpdatesList.item(i);

                if (updateElement.getNodeName().equals("Update")) {
                    if (updateElement.getFirstChild().getTextContent().equals("Softphone Configuration File")) {

                        NodeList list = updateElement.getElementsByTagName("VersionNumber");

                        String version = list.item(0).getTextContent();
                        result = Integer.parseInt(version);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return result;
    }

    /**
     * Uses the same walk as getSoftphoneConfigVersionFromFile, but matches the "Android Softphone"
     * entry and returns its first VersionString text. It returns "" when the entry is absent or on
     * failure.
     */
    public static String getAndroidVersionFromFile(File file) {
        String result = "";
        try {


            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(file);

            Element rootElement = (Element) doc.getFirstChild();

            // iterate through all h10Updates
            NodeList h10UpdatesList = rootElement.getChildNodes();
            for (int i = 0; i < h10UpdatesList.getLength(); i++) {
                // iterate through the required update
                Element updateElement = (Element) h10UpdatesList.item(i);

                if (updateElement.getNodeName().equals("Update")) {
                    if (updateElement.getFirstChild().getTextContent().equals("Android Softphone")) {

                        NodeList list = updateElement.getElementsByTagName("VersionString");
                        result = list.item(0).getTextContent();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return result;
    }

    /**
     * Uses the same walk for the "Phonebook" entry's first VersionNumber, returning -1 when the
     * entry is absent or on failure.
     */
    public static int getPhonebookVersionFromFile(File file) {
        int result = -1;
        try {


            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(file);

            Element rootElement = (Element) doc.getFirstChild();

            // iterate through all h10Updates
            NodeList h10UpdatesList = rootElement.getChildNodes();
            for (int i = 0; i < h10UpdatesList.getLength(); i++) {
                // iterate through the required update
                Element updateElement = (Element) h10UpdatesList.item(i);

                if (updateElement.getNodeName().equals("Update")) {
                    if (updateElement.getFirstChild().getTextContent().equals("Phonebook")) {

                        NodeList list = updateElement.getElementsByTagName("VersionNumber");

                        String version = list.item(0).getTextContent();
                        result = Integer.parseInt(version);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return result;
    }

    /**
     * Uses the same walk for the "Android Softphone" entry, returning the text of its first URL
     * descendant, or "" when the entry is absent or on failure.
     */
    public static String getAndroidUpdateUrl(File file) {
        String result = "";
        try {


            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(file);

            Element rootElement = (Element) doc.getFirstChild();

            // iterate through all h10Updates
            NodeList h10UpdatesList = rootElement.getChildNodes();
            for (int i = 0; i < h10UpdatesList.getLength(); i++) {
                // iterate through the required update
                Element updateElement = (Element) h10UpdatesList.item(i);

                if (updateElement.getNodeName().equals("Update")) {
                    if (updateElement.getFirstChild().getTextContent().equals("Android Softphone")) {

                        NodeList list = updateElement.getElementsByTagName("URL");

                        result = list.item(0).getTextContent();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return result;
    }

    /**
     * Returns true only above 3,009,005, the encoding of 3.9.5. "3.10" pads to 3,010,000 and
     * counts as newer, while "3.9.5" itself does not. A non-numeric part throws
     * NumberFormatException to the caller.
     */
    public static boolean isNewerVersion(String versionString) {
        return convertVersionToInt(versionString) > convertVersionToInt("3.9.5");
    }

    /**
     * Deletes the chat room folder, the phonebook, secure storage and the five database files
     * under location. It also deletes the backups folder in location's parent, so a location of
     * /x/files also removes /x/backups/. Missing paths are skipped.
     */
    public static void purgeUserData(String location) {
        File[] locs = new File[]{
                new File(location + Utils.CHAT_ROOM_FOLDER),
                new File(location + PHONEBOOK_DIRECTORY),
                new File(location + SECURE_FOLDER_NAME),
                new File(location + CHAT_DATABASE_NAME),
                new File(location + KEYX_DATABASE_NAME),
                new File(location + CALL_LOG_DATABASE_NAME),
                new File(location + Utils.XMPP_CRYPTO_DB),
                new File(location + "/xmpp-history.db"),
                new File(new File(location).getParent() + Utils.BACKUPS_FOLDER_NAME)
        };

        for (File f : locs) {
            if (f.exists()) {
                deleteRecursive(f);
            }
        }
    }

    /**
     * Deletes the crypto database in the private directory returned by getDir("databases"), then
     * clears four XMPP preference files. Each clear uses commit(), which writes before returning
     * rather than in the background.
     */
    public static void purgeXMPPData(Context ctx) {
        File crypto_db = new File(ctx.getDir("databases", Context.MODE_PRIVATE).toString() + Utils.XMPP_CRYPTO_DB);
        deleteRecursive(crypto_db);

        ctx.getSharedPreferences(Utils.XMPP_GROUPS_PREFS, Activity.MODE_PRIVATE).edit().clear().commit();
        ctx.getSharedPreferences(Utils.XMPP_GROUPTYPE_PREFS, Activity.MODE_PRIVATE).edit().clear().commit();
        ctx.getSharedPreferences(Utils.XMPP_UNREAD_PREFS, Activity.MODE_PRIVATE).edit().clear().commit();
        ctx.getSharedPreferences(Utils.XMPP_GROUPAFFILIATION_PREFS, Activity.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Deletes depth-first, removing children before their directory because File.delete() fails on
     * a non-empty directory. The result of delete() is ignored, so an entry that cannot be removed
     * stays without notice.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Opens the URL in a Custom Tab with the app's primary colour on the toolbar. If building or
     * launching throws, it reports the exception and retries with a plain ACTION_VIEW intent; a
     * failure of that second attempt propagates to the caller.
     */
    public static void openWithChrome(Activity activity, String urlString) {
        try {
            CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();

            // From API 23 the colour is resolved against the activity's theme. Older versions only
            // offer the single-argument getColor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intentBuilder.setToolbarColor(activity.getResources().getColor(R.color.selreto_primary, activity.getTheme()));
            } else {
                intentBuilder.setToolbarColor(activity.getResources().getColor(R.color.selreto_primary));
            }

            CustomTabsIntent customTabsIntent = intentBuilder.build();

            customTabsIntent.launchUrl(activity, Uri.parse(urlString));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));

            activity.startActivity(intent);
        }
    }

    /**
     * Encodes a dotted version as an int, using three decimal digits per part and padding to three
     * parts. "3.9.5" → (3 × 1000 + 9) × 1000 + 5 = 3,009,005, and "4.1" → 4,001 × 1000 =
     * 4,001,000. A run of dots counts as one separator. Ordering and int range hold only for at
     * most three parts, each 0 to 999.
     */
    private static int convertVersionToInt(final String s) {
        String[] digits = s.split("[.]+");
        int version = 0;
        for (String d : digits) {
            version = version * 1000 + Integer.parseInt(d);
        }

        for (int i = digits.length; i < 3; ++i) {
            version *= 1000;
        }

        return version;
    }

    /**
     * Serialises the DOM with an identity Transformer. Because the output goes to a StringWriter
     * as characters, the encoding setting only changes the name in the XML declaration; the
     * readers in this class choose their byte charset again with containsEmojis. Errors propagate
     * to the caller's catch.
     */
    private static String convertDocumentToString(Document doc, boolean encodingUTF16) throws Exception {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();

        if (encodingUTF16) {
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-16");
        } else {
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        }

        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        String output = writer.getBuffer().toString();
        return output;
    }

    /**
     * Returns true as soon as any char is a UTF-16 surrogate, which means the text holds a code
     * point above U+FFFF, as most emoji do. An empty string or text made only of BMP characters
     * returns false, and null throws.
     */
    private static boolean containsEmojis(String text) {
        boolean encodingUTF16 = false;

        // check to see if string contains emojis (UTF-16 needed to show emojis)
        char[] chars = text.toCharArray();
        for (char c : chars) {
            if (Character.isSurrogate(c)) {
                encodingUTF16 = true;
                break;
            }
        }

        return encodingUTF16;
    }

    /**
     * Opens the encrypted file through the core with key, reads its SecureFileInfo and closes the
     * handle. It returns null when no core is available, when the key is empty, or when a step
     * throws (the exception is only printed). key must not be null, because it is checked before
     * the try.
     */
    public static SecureFileInfo getFileInfo(File file, String key) {

        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();

        if (lc == null || key.isEmpty())
            return null;

        SecureFileInfo fileInfo = null;
        try {
            long openFileHandle = lc.initializeTranslationStream(file.getPath(), key);
            fileInfo = lc.getTranslatedFileInfo(openFileHandle);
            lc.closeSecureHandle(openFileHandle);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileInfo;
    }

    /**
     * Posts the JSON body {"method":"pushPing"} synchronously to serverUrl, using the client from
     * MasterService, and returns the response body text. It returns "" when no client is available
     * or the request fails. Because execute() blocks, the method must not run on the main thread.
     */
    public static String checkPushNotifications(String serverUrl) {
        String result = "";
        try {
            OkHttpClient client = MasterService.instance().getHttpClient();
            if (client != null) {
                String body = "{\"method\":\"pushPing\"}";

                MediaType mediaType = MediaType.parse("application/json");
                RequestBody reqBody = RequestBody.create(mediaType, body);

                Request request = new Request.Builder().url(serverUrl).post(reqBody).build();

                Response response = client.newCall(request).execute();

                result = response.body().string();

            }

        } catch (Exception e) {
            e.printStackTrace();

            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return result;
    }

    /**
     * Overwrites the file that has file's name inside directory with zero bytes, as many as
     * file.length(), in chunks of at most 8192. It then deletes that path. A 20,000-byte file is
     * written as 8192 + 8192 + 3616 bytes. I/O errors are printed, and the delete is still
     * attempted.
     */
    public static void secureDeleteFile(File file, File directory) {
        File extFile = new File(directory, file.getName());
        // A new Java byte array is zero-filled, and it is capped at 8192 bytes so a large file
        // needs no buffer of its own size. A zero-length file gets an empty array and nothing is
        // written.
        byte[] clear = new byte[(int) Math.min(file.length(), 8192)];

        FileOutputStream fileOut = null;
        try {
            fileOut = new FileOutputStream(extFile);

            // left counts down by the buffer length each pass, and the final write is shortened to
            // the remainder.
            for (long left = file.length(); left > 0; left -= clear.length) {
                fileOut.write(clear, 0, (int) Math.min(left, clear.length));
            }
            fileOut.flush();
            fileOut.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        extFile.delete();
    }

    /**
     * Sends an HTTPS GET to the status endpoint with caching off and a 5-second connect timeout.
     * It returns true only for status 200 with an X-ConnMan-Status header equal to "online". A
     * missing header throws inside the try and gives false, as does any network error. Being
     * synchronized on the class, concurrent callers run one at a time.
     */
    public static synchronized boolean pingServerAddress(String serverIP) {
        boolean reachable = false;

        HttpsURLConnection con = null;

        try {
            Timber.tag("Utils").d("pingServerAddress");
            URL url = new URL("https://" + serverIP + Utils.SERVER_STATUS_ENDPOINT);
            Timber.tag("Utils").d("URL: https://" + serverIP + Utils.SERVER_STATUS_ENDPOINT);

            con = (HttpsURLConnection) url.openConnection();

            con.setUseCaches(false);
            con.setConnectTimeout(5 * 1000);

            // The first getResponseCode() call sends the request, and the second one reuses the
            // stored response.
            Timber.tag("Utils").d("Response code: " + con.getResponseCode());
            if (con.getResponseCode() == 200) {
                String responseHeader = con.getHeaderField("X-ConnMan-Status");
                if (responseHeader.equals("online")) {
                    Timber.tag("Utils").d("Response Header: " + responseHeader);
                    reachable = true;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            // disconnect in finally releases the connection on every path, including failures.
            if (con != null)
                con.disconnect();
        }

        return reachable;
    }

    /**
     * Returns the stored "server" entry from ntqPrefs. setViaQRCode is used only as the default
     * when no entry exists, so a stored value always wins over the argument.
     */
    public static String getServerIP(Context ctx, String setViaQRCode) {
        SharedPreferences ntqPrefs = ctx.getSharedPreferences(Utils.NON_VITAL_PREFS, Context.MODE_PRIVATE);

        String serverDomain = ntqPrefs.getString("server", setViaQRCode);

        return serverDomain;
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        // Returns true only in the MEDIA_MOUNTED state; MEDIA_MOUNTED_READ_ONLY and every other
        // state give false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * commit() stores the value before returning rather than in the background.
     */
    public static void setAutoSasVersion(Context ctx, int autoSasVersion) {
        SharedPreferences ntqPrefs = ctx.getSharedPreferences(Utils.NON_VITAL_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ntqPrefs.edit();
        editor.putInt(H10_AUTO_SAS_VERSION, autoSasVersion);

        editor.commit();
    }

    /**
     * Returns 0 when no version has been stored yet.
     */
    public static int getAutoSasVersion(Context ctx) {
        SharedPreferences ntqPrefs = ctx.getSharedPreferences(Utils.NON_VITAL_PREFS, Context.MODE_PRIVATE);

        int defaultVersion = 0;
        int printVersion = ntqPrefs.getInt(H10_AUTO_SAS_VERSION, defaultVersion);

        return printVersion;
    }

    /**
     * Returns the key size in bits: the modulus length for RSA, the curve order length for EC (0
     * when the key has no parameters), the prime p length for DSA (or the length of y when the key
     * has no parameters), and -1 for any other key type. A 2048-bit RSA modulus gives 2048.
     */
    public static int getKeyLength(final PublicKey pk) {
        int bitLength = -1;

        if (pk instanceof RSAPublicKey) {
            RSAPublicKey rsaPublicKey = (RSAPublicKey) pk;
            bitLength = rsaPublicKey.getModulus().bitLength();
        } else if (pk instanceof ECPublicKey) {
            ECPublicKey ecPublicKey = (ECPublicKey) pk;
            ECParameterSpec params = ecPublicKey.getParams();
            bitLength = (params != null) ? params.getOrder().bitLength() : 0;
        } else if (pk instanceof DSAPublicKey) {
            DSAPublicKey dsaPublicKey = (DSAPublicKey) pk;

            bitLength = dsaPublicKey.getParams() != null ? dsaPublicKey.getParams().getP().bitLength() : dsaPublicKey.getY().bitLength();
        }

        return bitLength;
    }

    /**
     * Upper-cases only the first character, in the default locale, so "hello" becomes "Hello". An
     * empty input gives "", and a null input throws.
     */
    public static String transformFirstCharToUpperCase(String input) {
        if (input.length() > 0)
            return input.substring(0, 1).toUpperCase() + input.substring(1);

        return "";
    }

    public static long getAutoDownloadLimit() {
        return AUTO_DOWNLOAD_LIMIT;
    }

    /**
     * Returns true only for the five listed TelephonyManager network types; every other value,
     * including NETWORK_TYPE_UNKNOWN (0), gives false.
     */
    public static boolean is2gConnection(int type) {
        return type == TelephonyManager.NETWORK_TYPE_GPRS
                || type == TelephonyManager.NETWORK_TYPE_EDGE
                || type == TelephonyManager.NETWORK_TYPE_IDEN
                || type == TelephonyManager.NETWORK_TYPE_1xRTT
                || type == TelephonyManager.NETWORK_TYPE_CDMA;

    }
}
