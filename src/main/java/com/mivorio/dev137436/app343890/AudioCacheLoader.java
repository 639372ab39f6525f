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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file named by the FILENAME extra into a new map, one queued intent at a time,
 * and registers it with AudioCacheService under that name. It reports the outcome as a local
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR broadcast carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;
	private LocalBroadcastManager localBroadcastManager;
	private boolean foreground;
	private volatile CancellationToken task;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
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
		// Stops a load still running on the worker thread when the service is torn down.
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
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
						.setContentTitle(getString(R.string.audio_manager_notification_channel))
						.setContentText("")
						.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();
				foreground = true;
				startForeground(notificationId, notification);
			}

			// Cancel is acted on here because queued intents only run after the current load
			// returns.
			String action = intent.getAction();
			if ((action != null) &&
					action.equals("com.mivorio.dev137436.app343890.AudioCacheLoader.action.CANCEL")) {
				if (task != null) {
					task.cancel();
				}
				stopForeground(true);
				foreground = false;
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was acted on in onStartCommand; it is no load.
		if ("com.mivorio.dev137436.app343890.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.FILENAME");
		String result = "ERROR";
		if ((filename != null) && (filename.length() > 0)) {
			AudioCacheMap audioCacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
			// The worker reads its own token: onDestroy may clear the field meanwhile.
			CancellationToken token = new SimpleCancellationToken();
			task = token;
			try {
				audioCacheMap.load(this, filename, token);
				// A cancelled load returns normally, so the token decides between CANCELLED and
				// LOADED. Only a complete map is registered.
				if (token.isCancelled()) {
					result = "CANCELLED";
				}
				else {
					AudioCacheService.registerCache(filename, audioCacheMap);
					result = "LOADED";
				}
			}
			catch (FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			task = null;
		}

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev137436.app343890.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent.getExtras() != null) {
			// The request's extras are copied so receivers can tell which file the result is for
			// and whether it is to be merged.
			broadcastIntent.putExtras(intent.getExtras());
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);

		// Drops the notification only if this service raised it.
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
	}
}
