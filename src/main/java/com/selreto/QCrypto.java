/*
 * A singleton Java front end to the JNI library "qsm_jni". Almost every public method forwards its
 * arguments to a private native method and returns that method's result unchanged. Every public
 * method except getKeyPKCS8Bytes is synchronized on the one instance, so those calls run one at a
 * time. init must succeed first: it builds the SIP id from the stored username and the app's
 * default domain, reads the keystore password and points the Linphone core at the Sboxes directory
 * before calling initLib. purgeUser uses the SIP id that init stored, and destroy clears it.
 */
package com.selreto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selreto.models.PreKey;
import com.selreto.models.QSMDecryptionResult;
import com.selreto.models.SignedPreKey;
import com.selreto.services.MasterService;

import java.nio.charset.StandardCharsets;

import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.core.LinphoneCore;

public class QCrypto {
	
	private static final String TAG = "QCrypto";

	static {
		// Runs once, when the class is first initialized, so the library is loaded before any
		// native method can be called; if loading fails, the class cannot be used.
		System.loadLibrary("qsm_jni");
	}

	private static QCrypto instance = null;
	/**
	 * Synchronized on the class, so two threads calling at the same moment cannot create two
	 * instances.
	 */
	public synchronized static QCrypto getInstance() {
		if (instance == null)
			instance = new QCrypto();
		return instance;
	}
	public synchronized static boolean instanceExists() {
		return instance != null;
	}
	private QCrypto() {
	}

	
	public synchronized byte[] encryptMessageForGroup(String groupID, String msg, String[] recipientSIPids,
			String[] recipientsPublicCerts, String destPriKeyPwd) {
		// The text goes to native code as UTF-8 bytes, and groupID fills the native msgID
		// parameter; a null msg throws NullPointerException at getBytes.
		return encryptGroupMessage(groupID, msg.getBytes(StandardCharsets.UTF_8),
				recipientSIPids, recipientsPublicCerts, destPriKeyPwd);
	}
	private native byte[] encryptGroupMessage(String msgID, byte[] msg,
			String[] recipientSIPids, String[] recipientsPublicCerts,
			String destPriKeyPwd);

	public synchronized QSMDecryptionResult decryptGroupMsg(byte[] cipher,
			String privKeyPwd, String srcPublicCert) {
		// A null password or null certificate is logged and turned into a null result without any
		// native call; cipher itself is not checked here.
		if (privKeyPwd == null){
			Log.d(TAG,"Failed to decrypt msg. Provided private key password is null");
			return null;
		}else if(srcPublicCert == null){
			Log.d(TAG,"Failed to decrypt msg. Provided source pub cert data is null");
			return null;
		}else{
			return decryptGroupMessage(cipher, privKeyPwd, srcPublicCert);
		}
	}
	private native QSMDecryptionResult decryptGroupMessage(byte[] msg,
			String destPriKeyPwd, String sourcePubCert);

	public synchronized int groupSessionExistsForUser(String entityID, String groupID, String userID){
		return groupSessionExists(entityID,groupID,userID);
	}
	private native int groupSessionExists(String entityID,
			String groupID, String userID);
	
	public synchronized int init(Context mContext) {

		// Both PEM paths point into the app's private files directory and are passed to initLib as
		// cPath and ipkPath.
		String ipkPath = mContext.getFilesDir() + "/pk.pem";
		String clientPEMPath = mContext.getFilesDir()+ "/client.pem";
		SharedPreferences preferences = mContext.getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE);
		// A missing username defaults to "", which fails the check below and returns -1; username
		// "u1" with domain "d1" gives sipId "u1@d1".
		String username = preferences.getString("username", "");
		String domain = mContext.getString(R.string.default_domain);
		if(username!=null && !username.isEmpty() && !domain.isEmpty())
			sipId = username + "@" +domain;
		else{
			Log.d(TAG,"Failed to construct sipId. username and/or domain is empty");
			return -1;
		}
		
		Log.d(TAG,"Using sip id: "+sipId);
	
		String keyStorePassword = null;
		try {
			// A PasswordStoreException is only printed, so keyStorePassword stays null and the
			// next check returns -1.
			keyStorePassword = PasswordStore.getInstance(mContext).getSecureStorageKey();
		} catch (PasswordStore.PasswordStoreException e) {
			e.printStackTrace();
		}
		
		if(keyStorePassword == null || keyStorePassword.isEmpty()){
			return -1;
		}
		
		// Only a warning; init carries on even if the service is not ready.
		if (!MasterService.isReady()){
			Log.w(TAG, "Init while linphone service is not ready");
		}
		
		Log.d(TAG,"Using path : " + mContext.getFilesDir().toString());
		// The same directory is given to the Linphone core here and to initLib as cLibPath.
		String cdfsPath = mContext.getApplicationInfo().dataDir +  "/Sboxes/";
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		// With no Linphone core, init returns -1 before initLib runs, so the native library is not
		// initialized.
		if(lc == null){
			return -1;
		}
		lc.setCDFsPath(cdfsPath);
		// Android's getDir creates the "databases" directory if it does not exist yet; the return
		// value is whatever initLib reports.
		return initLib(sipId,clientPEMPath, ipkPath, mContext.getDir(
				"databases", Context.MODE_PRIVATE).toString(),cdfsPath, keyStorePassword);
	}
	
	
	private native int initLib(String sid,String cPath,String ipkPath,String dbDir,String cLibPath,String pass);

	public synchronized String[] getGroupParticipantsWithSessions(String groupID){
		return getGroupParticipants(groupID);
	}
	
	private native String[] getGroupParticipants(String groupID);

	
	public synchronized int deleteGroupSessions(String gid){
		Log.d(TAG,"Attempting to delete sessions with id " + gid);
		return delGroupSessions(gid);
	}
	private native int delGroupSessions(String groupID);

	public synchronized boolean deleteUserSessionsForEntity(String entityID, String userID){
		
		int res = delUserSessionsForEntity(entityID,userID);
		// A native result of 0 becomes true; any other code becomes false.
		if (res == 0){
			return true;
		}else{
			return false;
		}

	}
	private native int delUserSessionsForEntity(String entityID, String userID);

	
	public synchronized int updateGroupSessionForUser(String sipID,
			String groupID, String entityID, long regID, int deviceID,
			long spkID, byte[] spkData, byte[] spkSignature, byte[] idKeyData,
			long pkID, byte[] pkData) {
		return updateGroupSession(sipID,groupID, entityID,regID, deviceID, spkID, 
				spkData, spkSignature, idKeyData, pkID, pkData);
	}
	
	private native int updateGroupSession(String sipID,String groupID, String entityID,long regID, int deviceID,long spkID, byte[] spkData, byte[] spkSignature,byte[] idKeyData, long pkID,byte[] pkData);
	
	public synchronized long getRegId(){
		return getRegistrationId();
	}
	private native long getRegistrationId();

	public synchronized PreKey[] genPreKeys(){
		return generatePreKeys();
	}
	private native PreKey[] generatePreKeys();

	public synchronized SignedPreKey getSignedPreKey(){
		return getOrGenSignedPreKey();
	}
	private native SignedPreKey getOrGenSignedPreKey();
	
	/**
	 * Set only by a successful init and cleared by destroy, so purgeUser passes null if called
	 * before init or after destroy.
	 */
	private  String sipId = null;
	
	public synchronized int purgeUser(){
		return purgeUser(sipId);
	}
	private native int purgeUser(String sipId);
	
	public synchronized void destroy(){
		// Native teardown runs first, and only then is the stored SIP id dropped.
		destroyQSM();
		sipId = null;
	}	
	private native void destroyQSM(); 
	
	/**
	 * This is the one public method that is not synchronized, so it can run at the same time as
	 * other calls on the instance.
	 */
	public byte[] getKeyPKCS8Bytes(String pemPath, String password){
		return getKeyPKCS8BytesFromPEM(pemPath,password);
	}
	private native byte[] getKeyPKCS8BytesFromPEM(String pemPath, String password);
	
	public synchronized byte[] getIdKey(){
		return getIdentityKey();
	}
	private native byte[] getIdentityKey();
	
}
