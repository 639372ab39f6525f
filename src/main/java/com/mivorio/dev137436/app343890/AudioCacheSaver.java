/*
 * Saves an audio cache map to its file on the IntentService worker thread and reports the result
 * as a local SAVED, CANCELLED or ERROR broadcast that carries the request's extras. The map comes
 * from AudioCacheService.getCache, keyed by the FILENAME extra. onStartCommand runs on the main
 * thread before the intent is queued. From Android O on, it puts the service in the foreground,
 * and it acts on a CANCEL action at once. The volatile task field is the one piece of state the
 * main thread and the worker share: the worker sets it, and onStartCommand and onDestroy cancel
 * through it.
 */
package com.mivorio.dev137436.app343890;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
	/**
	 * AudioCacheUpdater uses the same channel id and notification id, so both services share one
	 * channel and one notification slot.
	 */
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;
	private LocalBroadcastManager localBroadcastManager;
	private boolean foreground;
	/**
	 * Volatile because the worker thread writes it in onHandleIntent, while onStartCommand and
	 * onDestroy read it on the main thread.
	 */
	private volatile CancellationToken task;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O, and the foreground notification below
		// is built only on those versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	@Override
	public void onDestroy() {
		// Cancelling here lets a save that is still running notice that the service is going away.
		if (task != null) {
			task.cancel();
			task = null;
		}

		if (foreground) {
			stopForeground(true);
			foreground = false;
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Every start on O and later, a cancel included, first enters the foreground with the
			// saving notification.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();
				foreground = true;
				startForeground(notificationId, notification);
			}

			String action = intent.getAction();
			// A cancel must act here, because IntentService handles intents one at a time and
			// onHandleIntent would see it only after the running save had returned. stopSelf then
			// leads to onDestroy, which cancels the token again.
			if ((action != null) &&
					action.equals("com.mivorio.dev137436.app343890.AudioCacheSaver.action.CANCEL")) {
				if (task != null) {
					task.cancel();
				}
				stopForeground(true);
				foreground = false;
				stopSelf();
			}
		}

		// The superclass queues the intent for onHandleIntent, cancel intents included.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was acted on in onStartCommand; it is no save.
		if ("com.mivorio.dev137436.app343890.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// Starts as true, so a missing map or an empty name falls through to the ERROR broadcast.
		boolean error = true;

		String filename = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.FILENAME");
		AudioCacheMap audioCacheMap = AudioCacheService.getCache(filename);
		if ((audioCacheMap != null) && (filename != null) && (filename.length() > 0)) {
			error = false;
			// The worker reads its own token: onDestroy may clear the field meanwhile.
			CancellationToken token = new SimpleCancellationToken();
			task = token;
			try {
				audioCacheMap.save(this, filename, token);
				// save returns in both cases; the token alone tells whether a cancel arrived
				// during it, and that picks CANCELLED over SAVED.
				if (token.isCancelled()) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"com.mivorio.dev137436.app343890.AudioCacheSaver.broadcast.CANCELLED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						// The request's extras, the filename among them, let a receiver tell which
						// save the broadcast is about.
						broadcastIntent.putExtras(intent.getExtras());
					}
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"com.mivorio.dev137436.app343890.AudioCacheSaver.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						broadcastIntent.putExtras(intent.getExtras());
					}
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			catch (IOException e) {
				// A failed save sends ERROR only, never SAVED or CANCELLED.
				error = true;
				e.printStackTrace();
			}
		}

		if (error) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(
					"com.mivorio.dev137436.app343890.AudioCacheSaver.broadcast.ERROR");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				broadcastIntent.putExtras(intent.getExtras());
			}
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}

		// On versions before O, foreground was never set, so this does nothing there.
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
	}
}
