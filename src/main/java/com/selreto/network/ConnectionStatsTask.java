/*
 * Checks whether the default server is reachable and online by fetching a status page over HTTPS
 * on a background thread, then reports the outcome and round-trip time to a listener. The listener
 * gets onStart with the domain on the UI thread before the request, and onFinish with the success
 * flag, measured time and domain after it. The background step stores the time in a field and the
 * completion callback reads it, so each instance serves a single run.
 */
package com.selreto.network;

import android.content.Context;
import android.os.AsyncTask;

import com.selreto.helpers.NetworkHealthPingListener;

import java.net.HttpURLConnection;
import java.net.URL;

import org.linphone.R;

import timber.log.Timber;

/**
 * Ping the server to measure connection stats.
 * This is a simple asynchronous task to ping the server.
 */
public class ConnectionStatsTask extends AsyncTask <Void,Void,Boolean>{

    private static final String TAG = "ConnectionStatsTask";

    private NetworkHealthPingListener mNetworkHealthPingListener;

    private Context mContext;

    /**
     * Stays 0 unless a 200 response arrives, so a failed ping reports 0 ms alongside false.
     */
    private Long mPingRTTMillis;

    private String mDomain;

    /**
     * Class constructor
     * @param context - context
     * @param networkHealthPingListener - listener to be called on events.
     */
    public ConnectionStatsTask(Context context, NetworkHealthPingListener networkHealthPingListener){
        mContext = context;
        mNetworkHealthPingListener = networkHealthPingListener;
        mDomain = mContext.getString(R.string.default_domain);
        mPingRTTMillis = 0L;
    }


    @Override
    protected void onPreExecute() {
       super.onPreExecute();
       mNetworkHealthPingListener.onStart(mDomain);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return pingServerAddress(mDomain);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        mNetworkHealthPingListener.onFinish(aBoolean, mPingRTTMillis, mDomain);
    }

    /**
     * Ping the server and return if the ping has been successful and measure RTT.
     * @param serverAddress - Server address to ping.
     */
    private boolean pingServerAddress(String serverAddress) {

        HttpURLConnection mURLConnection = null;

        boolean isPing = false;

        try{
            URL url = new URL("https://"+serverAddress+"/v2/online/status.html");
            Timber.tag(TAG).d("URL: https://"+serverAddress+"/v2/online/status.html");
            mURLConnection = (HttpURLConnection) url.openConnection();
            mURLConnection.setUseCaches(false);
            mURLConnection.setConnectTimeout(5000); //5 seconds
            // Timing starts after openConnection, which does not contact the server;
            // getResponseCode then performs the connect and the request, so the measured span
            // covers both, with the connect part limited to 5 seconds.
            long start = System.currentTimeMillis();
            if(mURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                mPingRTTMillis = System.currentTimeMillis() - start;
                String status = mURLConnection.getHeaderField("X-ConnMan-Status");
                // Success needs both a 200 status and this header equal to online; if the header
                // is absent, the equals call throws, the catch block below absorbs it, and the
                // result stays false.
                if(status.equals("online")){
                    isPing = true;
                    Timber.tag(TAG).d("Response Header: " + status);
                }
            }

        }catch(Exception e){
          e.printStackTrace();
        }finally {
            if (mURLConnection != null) {
                mURLConnection.disconnect();
            }
        }

        return isPing;
    }
}
