package com.selreto.helpers;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.selreto.XMPPConnection;
import com.selreto.services.MasterService;
import com.selreto.services.MessagingService;

import org.linphone.LinphoneManager;
import org.linphone.UIThreadDispatcher;

import timber.log.Timber;

public class StartServicesWorker extends Worker {
	private static final String TAG = StartServicesWorker.class.getSimpleName();
	Context mCtx;

	public StartServicesWorker(Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
		mCtx = context;
	}
	@Override
	@NonNull
	public Result doWork() {
		// When the master service is not ready it is stopped and started again with the XMPP start
		// action; the other checks run only once it is ready.
		if (!MasterService.isReady()) {
			mCtx.stopService(new Intent(Intent.ACTION_MAIN).setClass(mCtx, MasterService.class));
			mCtx.startService(new Intent(Intent.ACTION_MAIN).setClass(mCtx, MasterService.class).setAction("startXmppService"));
		} else if (LinphoneManager.isInstanciated()) {
			// Refreshes when the XMPP setup is DONE but not mid-connect, or whenever the
			// connection is DISCONNECTED.
			if ((MessagingService.getXMPPState().equals(XMPPConnection.XMPPState.DONE) &&
					!MessagingService.getState().equals(XMPPConnection.ConnectionState.CONNECTING)) ||
					(MessagingService.getState().equals(XMPPConnection.ConnectionState.DISCONNECTED))) {

				Timber.tag(TAG).i("Refresh XMPP Connection");
				try {
					// Restart the messaging service to refresh the XMPP connection.
					mCtx.stopService(new Intent(Intent.ACTION_MAIN).setClass(mCtx, MessagingService.class));
					// Blocks this worker thread for 1.5 seconds between stop and start; an
					// interrupt cuts the wait short and the service is started at once.
					Thread.sleep(1500);
					mCtx.startService(new Intent(Intent.ACTION_MAIN).setClass(mCtx, MessagingService.class));
				} catch (InterruptedException e) {
					e.printStackTrace();
					mCtx.startService(new Intent(Intent.ACTION_MAIN).setClass(mCtx, MessagingService.class));
					Thread.currentThread().interrupt();
				}
			}

			// Register refresh is posted to the UI thread, and the manager is checked again there
			// because it may be gone by the time the task runs.
			UIThreadDispatcher.dispatch(() -> {
				// make sure that you make changes to the linphone core only in this thread
				if (LinphoneManager.isInstanciated()) {
					LinphoneManager.getLc().refreshRegisters();
				}
			});
		}

		return Result.success();
	}
}
