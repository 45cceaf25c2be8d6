/*
 * Stores XMPP chat data in one SQLite file under the app's files directory, with four tables:
 * message history, per-message participants, an archive and drafts. Callers write through insert,
 * update and delete methods that return true without checking the outcome. They read through query
 * methods that hand back open Cursors, which the caller must close. Backup copies history and
 * participant rows into a second file, swapping each message's PasswordStore encryption for
 * AES-GCM under a key decoded from a Base64 password hash; restore reverses that into a fresh
 * file, and migration copies rows unchanged. Table and column names are public constants so other
 * classes, such as the chat room comparator, can read columns by name.
 */
package com.selreto.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.util.Base64;

import com.selreto.PasswordStore;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class XMPPDBHelper extends SQLiteOpenHelper {

    // History table name
    public static final String HISTORY_TABLE_NAME = "history";
    /**
     * Declared INTEGER PRIMARY KEY in every table, so SQLite uses it as the rowid and assigns it
     * on insert; no insert method here ever supplies it.
     */
    public static final String TABLE_COLUMN_STORAGE_ID = "id";
    public static final String TABLE_COLUMN_LOCAL_CONTACT = "localContact";
    public static final String TABLE_COLUMN_REMOTE_CONTACT = "remoteContact";
    public static final String TABLE_COLUMN_DIRECTION = "direction";
    public static final String TABLE_COLUMN_USERID = "userid";
    /**
     * Declared VARCHAR, so every ORDER BY and max() on it compares text: digit strings sort
     * numerically only when they have the same length. The chat room comparator parses it as a
     * long.
     */
    public static final String TABLE_COLUMN_LOCAL_UTC = "localUtc";
    public static final String TABLE_COLUMN_SERVER_UTC = "serverUtc";
    public static final String TABLE_COLUMN_MESSAGE = "message";
    public static final String TABLE_COLUMN_APPDATA = "appdata";
    /**
     * UNIQUE in history and archive, so a second insert with the same messageId is rejected.
     * SQLite still allows several rows whose messageId is NULL.
     */
    public static final String TABLE_COLUMN_MESSAGE_ID = "messageId";
    public static final String TABLE_COLUMN_MESSAGE_STATUS = "status";
    public static final String TABLE_COLUMN_MESSAGE_READ = "read";

    // Archive table name
    public static final String ARCHIVE_TABLE_NAME = "archive";

    // Message participant table name
    public static final String PARTICIPANT_TABLE_NAME = "msgParticpants";
    /**
     * Same column name as in history, but with no constraint and no foreign key; participant rows
     * link to a message only by an equal value.
     */
    public static final String PARTICIPANT_TABLE_COLUMN_MESSAGE_ID = "messageId";
    public static final String PARTICIPANT_TABLE_COLUMN_PARTICIPANT = "participant";

    // Draft message table name
    public static final String DRAFT_TABLE_NAME = "draft";

    // Database name
    public static final String DATABASE_NAME = "/xmpp-history.db";

    /**
     * Kept so backup and restore can reach the PasswordStore instance.
     */
    private Context mContext;

    public XMPPDBHelper(Context context) {
        // The name passed is an absolute path, so the file sits in getFilesDir rather than the
        // default databases directory. Version 5 makes an older file go through onUpgrade on open.
        super(context, context.getFilesDir() + DATABASE_NAME, null, 5);
        mContext = context;

        // Opening here runs onCreate or onUpgrade at construction rather than on first use, and
        // turns write-ahead logging off, so writes go through the rollback journal.
        this.getWritableDatabase().disableWriteAheadLogging();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	
    	// Each statement uses IF NOT EXISTS, so this method can also run against a file that
    	// already has the tables, which onUpgrade and the backup, restore and migration paths rely
    	// on. All four are compiled before any executes.
    	SQLiteStatement createHistoryTable = db.compileStatement("CREATE TABLE IF NOT EXISTS " + HISTORY_TABLE_NAME + "("
                + TABLE_COLUMN_STORAGE_ID + " INTEGER PRIMARY KEY, "
                + TABLE_COLUMN_LOCAL_CONTACT + " VARCHAR, "
                + TABLE_COLUMN_REMOTE_CONTACT + " VARCHAR, "
                + TABLE_COLUMN_DIRECTION + " INTEGER, "
                + TABLE_COLUMN_USERID + " VARCHAR, "
                + TABLE_COLUMN_LOCAL_UTC + " VARCHAR, "
                + TABLE_COLUMN_SERVER_UTC + " VARCHAR, "
                + TABLE_COLUMN_MESSAGE + " VARCHAR, "
                + TABLE_COLUMN_APPDATA + " VARCHAR, "
                + TABLE_COLUMN_MESSAGE_ID + " VARCHAR UNIQUE, "
                + TABLE_COLUMN_MESSAGE_STATUS + " INTEGER, "
                + TABLE_COLUMN_MESSAGE_READ + " INTEGER)");

        SQLiteStatement createParticipantTable = db.compileStatement("CREATE TABLE IF NOT EXISTS " + PARTICIPANT_TABLE_NAME + "("
                + TABLE_COLUMN_STORAGE_ID + " INTEGER PRIMARY KEY, "
                + PARTICIPANT_TABLE_COLUMN_MESSAGE_ID + " VARCHAR, "
                + PARTICIPANT_TABLE_COLUMN_PARTICIPANT + " VARCHAR)");

        // Holds only contacts, local time, message and messageId; it has no direction, status or
        // read columns.
        SQLiteStatement createArchiveTable = db.compileStatement("CREATE TABLE IF NOT EXISTS " + ARCHIVE_TABLE_NAME + "("
                + TABLE_COLUMN_STORAGE_ID + " INTEGER PRIMARY KEY, "
                + TABLE_COLUMN_LOCAL_CONTACT + " VARCHAR, "
                + TABLE_COLUMN_REMOTE_CONTACT + " VARCHAR, "
                + TABLE_COLUMN_LOCAL_UTC + " VARCHAR, "
                + TABLE_COLUMN_MESSAGE + " VARCHAR, "
                + TABLE_COLUMN_MESSAGE_ID + " VARCHAR UNIQUE)");

        // Has no messageId, so a draft can only be found or deleted by remoteContact.
        SQLiteStatement createDraftTable = db.compileStatement("CREATE TABLE IF NOT EXISTS " + DRAFT_TABLE_NAME + "("
                + TABLE_COLUMN_STORAGE_ID + " INTEGER PRIMARY KEY, "
                + TABLE_COLUMN_LOCAL_CONTACT + " VARCHAR, "
                + TABLE_COLUMN_REMOTE_CONTACT + " VARCHAR, "
                + TABLE_COLUMN_MESSAGE + " VARCHAR)");

    	
    	createHistoryTable.execute();
    	createParticipantTable.execute();
    	createArchiveTable.execute();
        createDraftTable.execute();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Existing tables and their columns are left exactly as they are; only tables missing from
        // the older file get created.
        onCreate(db);
    }

    public boolean insertNewArchiveMessage(String localContact, String remoteContact,
                                           String utc, String message, String messageID) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_COLUMN_LOCAL_CONTACT, localContact);
        contentValues.put(TABLE_COLUMN_REMOTE_CONTACT, remoteContact);
        contentValues.put(TABLE_COLUMN_LOCAL_UTC, utc);
        contentValues.put(TABLE_COLUMN_MESSAGE, message);
        contentValues.put(TABLE_COLUMN_MESSAGE_ID, messageID);
        // The row id from insert is discarded, so the method returns true even when the UNIQUE
        // messageId rejects a duplicate.
        db.insert(ARCHIVE_TABLE_NAME, null, contentValues);
        return true;
    }

    public boolean deleteArchiveMessage(String messageID) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes the archive row with that messageId; because the column is UNIQUE this is at
        // most one row, or none if it is absent.
        db.delete(ARCHIVE_TABLE_NAME,TABLE_COLUMN_MESSAGE_ID+"=?", new String[]{messageID});
        return true;
    }

    /**
     * Returns all columns of at most one row, since messageId is UNIQUE in the archive table.
     */
    public Cursor getArchiveMessageByMessageId(String messageId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        cursor = db.query(ARCHIVE_TABLE_NAME, //table
                null,  //column names
                TABLE_COLUMN_MESSAGE_ID + " = ?", // selections
                new String[]{messageId}, // selection args
                null,  // group by
                null,  // having
                null); // order by

        return cursor;
    }

    public boolean insertNewMessage (String local, String remote, int dir, String userid, String localUTC,
                                     String serverUTC, String message, String appdata, String messageId, int status, int isRead ) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_COLUMN_LOCAL_CONTACT, local);
        contentValues.put(TABLE_COLUMN_REMOTE_CONTACT, remote);
        contentValues.put(TABLE_COLUMN_DIRECTION, dir);
        contentValues.put(TABLE_COLUMN_USERID, userid);
        contentValues.put(TABLE_COLUMN_LOCAL_UTC, localUTC);
        contentValues.put(TABLE_COLUMN_SERVER_UTC, serverUTC);
        contentValues.put(TABLE_COLUMN_MESSAGE, message);
        contentValues.put(TABLE_COLUMN_APPDATA, appdata);
        contentValues.put(TABLE_COLUMN_MESSAGE_ID, messageId);
        contentValues.put(TABLE_COLUMN_MESSAGE_STATUS, status);
        contentValues.put(TABLE_COLUMN_MESSAGE_READ, isRead);
        // As with the archive insert, a duplicate messageId makes insert fail silently while the
        // method still returns true.
        db.insert(HISTORY_TABLE_NAME, null, contentValues);
        return true;
    }

    /**
     * id is unboxed by Integer.toString, so passing null throws NullPointerException; the update
     * touches at most one row because storage id is the primary key.
     */
    public boolean updateMessageColumn(Integer id, String value){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_COLUMN_MESSAGE, value);
        db.update(HISTORY_TABLE_NAME, contentValues, TABLE_COLUMN_STORAGE_ID+" = ? ", new String[] { Integer.toString(id) } );
        return true;
    }

    public boolean updateAppdataColumn(Integer id, String value){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_COLUMN_APPDATA, value);
        db.update(HISTORY_TABLE_NAME, contentValues, TABLE_COLUMN_STORAGE_ID+" = ? ", new String[] { Integer.toString(id) } );
        return true;
    }

    /**
     * Keyed by messageId, so it changes one row or none; the returned true does not say which.
     */
    public boolean updateUtcColumn(String messageId, String utc) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_COLUMN_LOCAL_UTC, utc);
        db.update(HISTORY_TABLE_NAME, contentValues, TABLE_COLUMN_MESSAGE_ID+" = ? ", new String[] { messageId } );
        return true;
    }

    public boolean updateStatusColumn(String messageId, int status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_COLUMN_MESSAGE_STATUS, status);
        db.update(HISTORY_TABLE_NAME, contentValues, TABLE_COLUMN_MESSAGE_ID+" = ? ", new String[] { messageId } );
        // Closes the helper's shared connection after the write; the next getReadableDatabase or
        // getWritableDatabase call opens it again.
        db.close();
        return true;
    }

    /**
     * Writes the same column as updateMessageColumn, but finds the row by messageId instead of
     * storage id.
     */
    public boolean updateMessageDeleted(String currentMessageId, String newMessage) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_COLUMN_MESSAGE, newMessage);
        db.update(HISTORY_TABLE_NAME, contentValues, TABLE_COLUMN_MESSAGE_ID+" = ? ", new String[] { currentMessageId } );
        return true;
    }

    public boolean updateReadColumn(String messageId, int read) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_COLUMN_MESSAGE_READ, read);
        db.update(HISTORY_TABLE_NAME, contentValues, TABLE_COLUMN_MESSAGE_ID+" = ? ", new String[] { messageId } );
        // Same close-after-write as updateStatusColumn.
        db.close();
        return true;
    }

    /**
     * Message text and status change in one UPDATE statement, so a row never holds the new text
     * with the old status.
     */
    public boolean replaceMessage(String messageID, String newMessage, int newStatus) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_COLUMN_MESSAGE, newMessage);
        contentValues.put(TABLE_COLUMN_MESSAGE_STATUS, newStatus);
        db.update(HISTORY_TABLE_NAME, contentValues, TABLE_COLUMN_MESSAGE_ID+" = ? ", new String[] { messageID } );
        return true;
    }

    public boolean deleteMessage(Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Only the history row goes; participant rows sharing its messageId stay in their table.
        db.delete(HISTORY_TABLE_NAME, TABLE_COLUMN_STORAGE_ID+" = ? ", new String[] { Integer.toString(id) } );
        return true;
    }

    public boolean deleteRoomHistory(String groupJID) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every history row for that remote address. Archive, draft and participant rows
        // are not touched.
        db.delete(HISTORY_TABLE_NAME, TABLE_COLUMN_REMOTE_CONTACT+" = ? ", new String[] {groupJID});
        return true;
    }

    /*
        We use this function to obtain the remote addresses of the chat rooms we have history for.
     */
    public Cursor getRecentXMPPChatRooms() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;

        // This branch returns one row per remoteContact with only id and remoteContact. Since
        // nothing is aggregated, SQLite picks which row of each group supplies the id, and groups
        // are ordered by that row's localUtc.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { // Android 11
            cursor = db.query(HISTORY_TABLE_NAME, // table
                    new String[] {TABLE_COLUMN_STORAGE_ID, TABLE_COLUMN_REMOTE_CONTACT}, // column names
                    null, // selections
                    null,  // selection args
                    TABLE_COLUMN_REMOTE_CONTACT,  // group by
                    null,  // having
                    TABLE_COLUMN_LOCAL_UTC + " ASC"); // order by
        }
        else {
            // Returns full rows: for each remoteContact, the rows whose localUtc equals the
            // largest (text-compared) localUtc of that contact. For example, rows for one contact
            // at "100" and "200" yield only the "200" row; two rows tied at the maximum both come
            // back.
            String query= "SELECT * FROM history WHERE (localUtc, remoteContact) IN (SELECT max(localUtc), remoteContact FROM history GROUP BY remoteContact);";
            cursor = db.rawQuery(query, new String[]{});
        }
        return cursor;
    }

    /**
     * All history rows for one remote address, oldest first by the text order of localUtc.
     */
    public Cursor getData(String remote) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        cursor = db.query(HISTORY_TABLE_NAME, //table
                null,  //column names
                TABLE_COLUMN_REMOTE_CONTACT + " = ?", // selections
                new String[]{remote}, // selection args
                null,  // group by
                null,  // having
                TABLE_COLUMN_LOCAL_UTC + " ASC"); // order by

        return cursor;
    }

    /**
     * DESC with limit 1 yields at most one row, the one with the greatest localUtc as text.
     */
    public Cursor getLastMessage (String remote) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        cursor = db.query(HISTORY_TABLE_NAME, //table
                null,  //column names
                TABLE_COLUMN_REMOTE_CONTACT + " = ?", // selections
                new String[]{remote}, // selection args
                null,  // group by
                null,  // having
                TABLE_COLUMN_LOCAL_UTC + " DESC", // order by
                "1"); // limit to 1 message
        return cursor;
    }

    /**
     * Selects rows with direction 1 and status below 1. The arguments are bound as strings, but
     * both columns have INTEGER affinity, so SQLite compares them as numbers.
     */
    public Cursor getUnsentMessages (){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        cursor = db.query(HISTORY_TABLE_NAME, //table
                null,  //column names
                TABLE_COLUMN_DIRECTION + " = ? AND " + TABLE_COLUMN_MESSAGE_STATUS + " < ?", // selections
                new String[]{"1", "1"}, // selection args
                null,  // group by
                null,  // having
                null); // order by
        return cursor;
    }

    /**
     * SQLite reads the limit "From,To" as offset From and row count To, so To is a count, not an
     * end index. For example, From=20, To=10 returns the 21st through 30th rows for that contact
     * in ascending localUtc order.
     */
    public Cursor getDataRange(String remote, int From, int To) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        cursor = db.query(HISTORY_TABLE_NAME, //table
                null,  //column names
                TABLE_COLUMN_REMOTE_CONTACT + " = ?", // selections
                new String[]{remote}, // selection args
                null,  // group by
                null,  // having
                TABLE_COLUMN_LOCAL_UTC + " ASC", // order by
                From + "," + To); // limit range
        return cursor;
    }

    /**
     * At most one row, because messageId is UNIQUE in history.
     */
    public Cursor getMessageByMessageId(String messageId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        cursor = db.query(HISTORY_TABLE_NAME, //table
                null,  //column names
                TABLE_COLUMN_MESSAGE_ID + " = ?", // selections
                new String[]{messageId}, // selection args
                null,  // group by
                null,  // having
                null); // order by
        return cursor;
    }

    /**
     * At most one row, because storage id is the primary key.
     */
    public Cursor getMessageByStorageId(int storageId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        cursor = db.query(HISTORY_TABLE_NAME, //table
                null,  //column names
                TABLE_COLUMN_STORAGE_ID + " = ?", // selections
                new String[]{String.valueOf(storageId)}, // selection args
                null,  // group by
                null,  // having
                null); // order by
        return cursor;
    }

    /**
     * Matches direction 1 and status 2 for one remote address; as in getUnsentMessages, the string
     * arguments compare numerically against the INTEGER columns.
     */
    public Cursor getAllDeliveredStateMessages(String remoteAddress) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        cursor = db.query(HISTORY_TABLE_NAME, //table
                null,  //column names
                TABLE_COLUMN_REMOTE_CONTACT + " = ? AND direction = ? AND " + TABLE_COLUMN_MESSAGE_STATUS + " = ?", // selections
                new String[]{remoteAddress, "1", String.valueOf(2)}, // selection args
                null,  // group by
                null,  // having
                null); // order by
        return cursor;
    }

    /**
     * Inserts one row per list entry, with no transaction around them. An empty list inserts
     * nothing, repeated names become separate rows, and a null list throws NullPointerException
     * from the loop.
     */
    public boolean insertNewParticipantMessage(String messageId, List<String> participants) {
        SQLiteDatabase db = this.getWritableDatabase();

        for (String msg : participants) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(PARTICIPANT_TABLE_COLUMN_MESSAGE_ID, messageId);
            contentValues.put(PARTICIPANT_TABLE_COLUMN_PARTICIPANT, msg);
            db.insert(PARTICIPANT_TABLE_NAME, null, contentValues);
        }
        return true;
    }

    /**
     * Rows come back in no specified order, since no ORDER BY is given.
     */
    public Cursor getParticipantsByMessageId(String messageId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        cursor = db.query(PARTICIPANT_TABLE_NAME, //table
                null,  //column names
                PARTICIPANT_TABLE_COLUMN_MESSAGE_ID + " = ?", // selections
                new String[]{messageId}, // selection args
                null,  // group by
                null,  // having
                null); // order by
        return cursor;
    }

    /**
     * Every call adds a new row; earlier drafts for the same contact stay until deleteDraftMessage
     * removes them.
     */
    public boolean insertNewDraftMessage(String localContact, String remoteContact, String message) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_COLUMN_LOCAL_CONTACT, localContact);
        contentValues.put(TABLE_COLUMN_REMOTE_CONTACT, remoteContact);
        contentValues.put(TABLE_COLUMN_MESSAGE, message);
        db.insert(DRAFT_TABLE_NAME, null, contentValues);
        return true;
    }

    /**
     * Ordering by storage id descending returns the draft inserted last, because SQLite gives a
     * new row an id above the largest one present.
     */
    public Cursor getDraftMessage(String remoteContact) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        cursor = db.query(DRAFT_TABLE_NAME, // table
                null,  // column names
                TABLE_COLUMN_REMOTE_CONTACT + " = ?", // selections
                new String[]{remoteContact}, // selection args
                null,  // group by
                null,  // having
                TABLE_COLUMN_STORAGE_ID + " DESC", // order by
                "1"); // limit to 1 message
        return cursor;
    }

    /**
     * Removes every draft for that contact, not just the newest.
     */
    public boolean deleteDraftMessage(String remoteContact) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(DRAFT_TABLE_NAME, TABLE_COLUMN_REMOTE_CONTACT+" = ? ", new String[] {remoteContact});
        return true;
    }

    /**
     * Takes the database as an argument so restore can read a file other than this helper's.
     * Passing ordered=true sorts by localUtc, which the participant table lacks; that is why every
     * participant read passes false.
     */
    public Cursor getAllEntries(SQLiteDatabase db, String tableName, boolean ordered) {
        Cursor cursor;
        cursor = db.query(tableName, //table
                null,  //column names
                null, // selections
                null, // selection args
                null,  // group by
                null,  // having
                ordered ? TABLE_COLUMN_LOCAL_UTC + " ASC" : null); // order by
        return cursor;
    }

    /**
     * The listener must be non-null, because it is called once per history row. Only history and
     * participant rows are written to the backup; archive and draft tables are created there but
     * stay empty.
     */
    public boolean backupXMPPDB(String path, String backupPasswordHash, BackupRestoreListener listener) {
        SQLiteDatabase newDB;
        newDB = SQLiteDatabase.openOrCreateDatabase(path + DATABASE_NAME, null, null);
        // Creates the tables in the target file if they are missing. If the file already exists,
        // its rows stay, and a copied history row whose messageId is already present is not
        // inserted.
        onCreate(newDB);

        Cursor cursor = getAllEntries(this.getReadableDatabase(), HISTORY_TABLE_NAME, true);
        // The total drives progress reporting: with 3 rows the listener sees (1,3), (2,3) and
        // (3,3).
        int maxRefCnt = cursor.getCount();
        int numHistoryEntries = 0;
        // On an empty table moveToFirst returns false, and the loop runs zero times because
        // getCount is 0.
        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {
            String localContact = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_LOCAL_CONTACT));
            String remoteContact = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_REMOTE_CONTACT));
            // Direction is read as text and written back as text; the INTEGER affinity of the
            // target column stores it as an integer again.
            String direction = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_DIRECTION));
            String userId = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_USERID));
            String localUtc = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_LOCAL_UTC));
            String serverUtc = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_SERVER_UTC));
            String message = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_MESSAGE));
            String appdata = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_APPDATA));
            String messageId = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_MESSAGE_ID));
            int status = cursor.getInt(cursor.getColumnIndex(TABLE_COLUMN_MESSAGE_STATUS));
            int isRead = cursor.getInt(cursor.getColumnIndex(TABLE_COLUMN_MESSAGE_READ));

            // re-encrypt message with the backup password
            String decMessage = null;
            numHistoryEntries++;
            try {
                listener.onProgressUpdate("Re-encrypting messages...", numHistoryEntries, maxRefCnt);
                // If the device key or the backup key fails, decMessage stays null and the backup
                // fails rather than keep the row without its message.
                String plainMessage = PasswordStore.getInstance(mContext).decryptMessage(message);
                decMessage = plainMessage == null ? null : this.encryptMessageUsingBackupPassword(plainMessage, backupPasswordHash);
            } catch (PasswordStore.PasswordStoreException e) {
                e.printStackTrace();
            }
            if (decMessage == null) {
                cursor.close();
                newDB.close();
                // Rows already copied stay in the backup file; the caller only sees false.
                return false;
            }

            ContentValues contentValues = new ContentValues();
            contentValues.put(TABLE_COLUMN_LOCAL_CONTACT, localContact);
            contentValues.put(TABLE_COLUMN_REMOTE_CONTACT, remoteContact);
            contentValues.put(TABLE_COLUMN_DIRECTION, direction);
            contentValues.put(TABLE_COLUMN_USERID, userId);
            contentValues.put(TABLE_COLUMN_LOCAL_UTC, localUtc);
            contentValues.put(TABLE_COLUMN_SERVER_UTC, serverUtc);
            contentValues.put(TABLE_COLUMN_MESSAGE, decMessage);
            contentValues.put(TABLE_COLUMN_APPDATA, appdata);
            contentValues.put(TABLE_COLUMN_MESSAGE_ID, messageId);
            contentValues.put(TABLE_COLUMN_MESSAGE_STATUS, status);
            contentValues.put(TABLE_COLUMN_MESSAGE_READ, isRead);
            newDB.insert(HISTORY_TABLE_NAME, null, contentValues);
            cursor.moveToNext();
        }

        // Participant rows are copied as stored, with no encryption step.
        cursor = getAllEntries(this.getReadableDatabase(), PARTICIPANT_TABLE_NAME, false);
        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {
            String messageId = cursor.getString(cursor.getColumnIndex(PARTICIPANT_TABLE_COLUMN_MESSAGE_ID));
            String participant = cursor.getString(cursor.getColumnIndex(PARTICIPANT_TABLE_COLUMN_PARTICIPANT));
            ContentValues contentValues = new ContentValues();
            contentValues.put(PARTICIPANT_TABLE_COLUMN_MESSAGE_ID, messageId);
            contentValues.put(PARTICIPANT_TABLE_COLUMN_PARTICIPANT, participant);
            newDB.insert(PARTICIPANT_TABLE_NAME, null, contentValues);
            cursor.moveToNext();
        }

        newDB.close();
        return true;
    }

    /**
     * Returns Base64 text, or null when any cipher step fails; a null return makes backupXMPPDB
     * return false.
     */
    private String encryptMessageUsingBackupPassword(String message, String passwordHash) {
        String ret = null;
        // The decoded hash is used directly as the AES key, so it must be 16, 24 or 32 bytes long;
        // any other length raises InvalidKeyException, which is caught below and yields null.
        byte[] passwordHashBuff = android.util.Base64.decode(passwordHash, android.util.Base64.DEFAULT);
        // A fresh random 12-byte IV is drawn on every call, so the same message encrypts to
        // different output each time and no IV repeats under one key by design.
        byte[] iv = new byte[12];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);
        SecretKey key = new SecretKeySpec(passwordHashBuff, "AES");

        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            // With GCM, doFinal returns the ciphertext with the 16-byte authentication tag
            // appended.
            byte[] cipherText = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
            // Layout is a 4-byte big-endian IV length, then the IV, then ciphertext plus tag. For
            // a 5-byte message that is 4 + 12 + 21 = 37 bytes, which Base64 turns into 52
            // characters.
            ByteBuffer byteBuffer = ByteBuffer.allocate(4 + iv.length + cipherText.length);
            byteBuffer.putInt(iv.length);
            byteBuffer.put(iv);
            byteBuffer.put(cipherText);
            byte[] cipherMessage = byteBuffer.array();

            // DEFAULT flags wrap long output with newlines; the matching decode in restore accepts
            // them.
            ret = android.util.Base64.encodeToString(cipherMessage, android.util.Base64.DEFAULT);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads the backup from xmppPath and writes a fresh copy under homePath. Like backup, it needs
     * a non-null listener and copies only history and participant rows.
     */
    public boolean restoreXMPPDB(String xmppPath, String homePath, String backupPasswordHash, BackupRestoreListener listener) {
        SQLiteDatabase newDB;
        newDB = SQLiteDatabase.openOrCreateDatabase(homePath + DATABASE_NAME, null, null);
        onCreate(newDB);

        // openOrCreateDatabase creates an empty file when none exists at the source path.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(xmppPath + DATABASE_NAME, null, null);
        Cursor cursor = getAllEntries(old, HISTORY_TABLE_NAME, true);
        cursor.moveToFirst();

        int numHistoryEntries = 0;
        int maxRefCnt = cursor.getCount();
        // copy over history table
        for (int i = 0; i < cursor.getCount(); i++) {
            String localContact = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_LOCAL_CONTACT));
            String remoteContact = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_REMOTE_CONTACT));
            String direction = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_DIRECTION));
            String userId = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_USERID));
            String localUtc = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_LOCAL_UTC));
            String serverUtc = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_SERVER_UTC));
            String message = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_MESSAGE));
            String appdata = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_APPDATA));
            String messageId = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_MESSAGE_ID));
            int status = cursor.getInt(cursor.getColumnIndex(TABLE_COLUMN_MESSAGE_STATUS));
            int isRead = cursor.getInt(cursor.getColumnIndex(TABLE_COLUMN_MESSAGE_READ));

            // decrypt message with the backup password and re-encrypt it for local storage
            String decMessage = null;
            numHistoryEntries++;
            try {
                listener.onProgressUpdate("Re-encrypting messages...", numHistoryEntries, maxRefCnt);
                // This call can throw IllegalArgumentException or BufferUnderflowException on
                // malformed input. Neither is a PasswordStoreException, so they propagate out of
                // restoreXMPPDB instead of producing false.
                decMessage = decryptMessageUsingBackupPassword(message, backupPasswordHash);
                decMessage = PasswordStore.getInstance(mContext).encryptMessage(decMessage);
            } catch (PasswordStore.PasswordStoreException e) {
                e.printStackTrace();
            }
            // A row the backup key does not open, or the device key cannot store, fails the
            // restore rather than be kept without its message.
            if (decMessage == null) {
                cursor.close();
                old.close();
                newDB.close();
                return false;
            }

            ContentValues contentValues = new ContentValues();
            contentValues.put(TABLE_COLUMN_LOCAL_CONTACT, localContact);
            contentValues.put(TABLE_COLUMN_REMOTE_CONTACT, remoteContact);
            contentValues.put(TABLE_COLUMN_DIRECTION, direction);
            contentValues.put(TABLE_COLUMN_USERID, userId);
            contentValues.put(TABLE_COLUMN_LOCAL_UTC, localUtc);
            contentValues.put(TABLE_COLUMN_SERVER_UTC, serverUtc);
            contentValues.put(TABLE_COLUMN_MESSAGE, decMessage);
            contentValues.put(TABLE_COLUMN_APPDATA, appdata);
            contentValues.put(TABLE_COLUMN_MESSAGE_ID, messageId);
            contentValues.put(TABLE_COLUMN_MESSAGE_STATUS, status);
            contentValues.put(TABLE_COLUMN_MESSAGE_READ, isRead);

            // Rows with a null messageId are dropped here, although they still count toward the
            // progress figures.
            if (messageId != null) {
                newDB.insert(HISTORY_TABLE_NAME, null, contentValues);
            }
            cursor.moveToNext();
        }

        cursor.close();
        // Participant rows go across unchanged, since they were never encrypted.
        cursor = getAllEntries(old, PARTICIPANT_TABLE_NAME, false);
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            String messageId = cursor.getString(cursor.getColumnIndex(PARTICIPANT_TABLE_COLUMN_MESSAGE_ID));
            String participant = cursor.getString(cursor.getColumnIndex(PARTICIPANT_TABLE_COLUMN_PARTICIPANT));
            ContentValues contentValues = new ContentValues();
            contentValues.put(PARTICIPANT_TABLE_COLUMN_MESSAGE_ID, messageId);
            contentValues.put(PARTICIPANT_TABLE_COLUMN_PARTICIPANT, participant);
            newDB.insert(PARTICIPANT_TABLE_NAME, null, contentValues);
            cursor.moveToNext();
        }

        cursor.close();
        newDB.close();
        return true;
    }

    /**
     * Reverses the layout written by encryptMessageUsingBackupPassword: a length prefix, then the
     * IV, then ciphertext with its tag.
     */
    private String decryptMessageUsingBackupPassword(String encryptedMessage, String passwordHash) {
        String decryptedMessage = null;
        // Android's Base64.decode throws IllegalArgumentException on malformed text, and getInt
        // throws BufferUnderflowException when fewer than 4 bytes remain.
        ByteBuffer byteBuffer = ByteBuffer.wrap(android.util.Base64.decode(encryptedMessage, android.util.Base64.DEFAULT));
        int ivSize = byteBuffer.getInt();
        // Accepts IV lengths 12 through 15; the encrypt side always writes 12.
        if (ivSize < 12 || ivSize >= 16) {
            throw new IllegalArgumentException("invalid iv length");
        }
        byte[] iv = new byte[ivSize];
        byteBuffer.get(iv);
        // Everything after the IV is ciphertext plus the 16-byte tag.
        byte[] cipherText = new byte[byteBuffer.remaining()];
        byteBuffer.get(cipherText);

        try {
            byte[] byteKey = android.util.Base64.decode(passwordHash, android.util.Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            SecretKey key = new SecretKeySpec(byteKey, "AES");
            GCMParameterSpec parameterSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, key, parameterSpec);
            // doFinal checks the GCM tag. A wrong key or altered bytes throws AEADBadTagException,
            // a BadPaddingException subclass that the catch below handles, so the method returns
            // null.
            byte[] plaintext = cipher.doFinal(cipherText);
            decryptedMessage = new String(plaintext, StandardCharsets.UTF_8);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return decryptedMessage;
    }

    public String getDatabasePath(Context context) {
        // Builds the same path the constructor passes to SQLiteOpenHelper, but from the context
        // given here rather than mContext.
        return context.getFilesDir() + DATABASE_NAME;
    }

    /**
     * VACUUM rebuilds the database into a new file and copies it back, so free pages that held
     * deleted rows are not carried over. VACUUM fails if a transaction is open on this connection.
     */
    public void zeroiseJournal() {
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteStatement vacuum = db.compileStatement("VACUUM;");
        vacuum.execute();
        // The next helper call reopens the connection.
        db.close(); // close the database
    }

    /**
     * Copies history and participant rows to a new file with message text untouched, so messages
     * keep their current PasswordStore encryption.
     */
    public boolean xmppDatabaseMigration(String newDBPath) {

        SQLiteDatabase newDB = SQLiteDatabase.openOrCreateDatabase(newDBPath + DATABASE_NAME, null, null);
        // Creates the tables in the target. If the file already holds a row with the same
        // messageId, the copied history row is not inserted.
        onCreate(newDB);

        Cursor cursor = getAllEntries(this.getReadableDatabase(), HISTORY_TABLE_NAME, true);
        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {
            String localContact = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_LOCAL_CONTACT));
            String remoteContact = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_REMOTE_CONTACT));
            String direction = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_DIRECTION));
            String userId = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_USERID));
            String localUtc = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_LOCAL_UTC));
            String serverUtc = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_SERVER_UTC));
            String message = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_MESSAGE));
            String appdata = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_APPDATA));
            String messageId = cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_MESSAGE_ID));
            int status = cursor.getInt(cursor.getColumnIndex(TABLE_COLUMN_MESSAGE_STATUS));
            int isRead = cursor.getInt(cursor.getColumnIndex(TABLE_COLUMN_MESSAGE_READ));

            ContentValues contentValues = new ContentValues();
            contentValues.put(TABLE_COLUMN_LOCAL_CONTACT, localContact);
            contentValues.put(TABLE_COLUMN_REMOTE_CONTACT, remoteContact);
            contentValues.put(TABLE_COLUMN_DIRECTION, direction);
            contentValues.put(TABLE_COLUMN_USERID, userId);
            contentValues.put(TABLE_COLUMN_LOCAL_UTC, localUtc);
            contentValues.put(TABLE_COLUMN_SERVER_UTC, serverUtc);
            contentValues.put(TABLE_COLUMN_MESSAGE, message);
            contentValues.put(TABLE_COLUMN_APPDATA, appdata);
            contentValues.put(TABLE_COLUMN_MESSAGE_ID, messageId);
            contentValues.put(TABLE_COLUMN_MESSAGE_STATUS, status);
            contentValues.put(TABLE_COLUMN_MESSAGE_READ, isRead);
            newDB.insert(HISTORY_TABLE_NAME, null, contentValues);
            cursor.moveToNext();
        }
        cursor.close();

        cursor = getAllEntries(this.getReadableDatabase(), PARTICIPANT_TABLE_NAME, false);
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            String messageId = cursor.getString(cursor.getColumnIndex(PARTICIPANT_TABLE_COLUMN_MESSAGE_ID));
            String participant = cursor.getString(cursor.getColumnIndex(PARTICIPANT_TABLE_COLUMN_PARTICIPANT));
            ContentValues contentValues = new ContentValues();
            contentValues.put(PARTICIPANT_TABLE_COLUMN_MESSAGE_ID, messageId);
            contentValues.put(PARTICIPANT_TABLE_COLUMN_PARTICIPANT, participant);
            newDB.insert(PARTICIPANT_TABLE_NAME, null, contentValues);
            cursor.moveToNext();
        }

        cursor.close();
        newDB.close();

        // Opens the connection if needed and then closes it, leaving this helper closed until its
        // next database call.
        this.getReadableDatabase().close();

        return true;
    }
}
