/*
 * Runs the SET_DOWNLOADED request on the worker thread in two cancellable phases, a load followed
 * by a save. Each phase gets a new token, which is stored in the shared volatile task field.
 * onStartCommand, on the main thread, puts the service in the foreground from Android O on and
 * cancels through that field when a CANCEL action arrives. The request must carry non-empty
 * AUDIO_CACHE_FILENAME, KEY and PATH extras. The error and cancelled flags together ensure that
 * each request sends at most one ERROR or one CANCELLED broadcast.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks one key in a cache file as downloaded. It loads a fresh map from the file, sets the key's
 * file name, keep flag and status, and saves it back. The outcome is reported as a local SAVED,
 * CANCELLED or ERROR broadcast.
 */
public class AudioCacheUpdater extends IntentService {
	/**
	 * Same channel id and notification id as AudioCacheSaver, so both services show their progress
	 * in one slot.
	 */
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;
	private LocalBroadcastManager localBroadcastManager;
	private boolean foreground;
	/**
	 * Volatile because the worker thread writes it, while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile CancellationToken task;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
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
			// The cancel is handled on the main thread, because a queued cancel would reach
			// onHandleIntent only after the current load or save had returned.
			if ((action != null) &&
					action.equals("com.mivorio.dev137436.app343890.AudioCacheUpdater.action.CANCEL")) {
				if (task != null) {
					task.cancel();
				}
				stopForeground(true);
				foreground = false;
				stopSelf();
			}
		}

		// The superclass queues the intent, and onHandleIntent ignores a CANCEL it finds there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// error stays true until all three extras check out. An ERROR broadcast goes out only when
		// error is true and cancelled is false.
		boolean error = true;
		boolean cancelled = false;
		AudioCacheMap audioCacheMap;

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_SET_DOWNLOADED.equals(action)) {
				error = true;
				cancelled = false;
				String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
				// Each extra must be present and non-empty; for example, an empty PATH leaves
				// error true and ends in an ERROR broadcast.
				if ((filename != null) && (filename.length() > 0)) {
					String key = intent.getStringExtra(EXTRA_KEY);
					if ((key != null) && (key.length() > 0)) {
						String path = intent.getStringExtra(EXTRA_PATH);
						if ((path != null) && (path.length() > 0)) {
							error = false;
							audioCacheMap = new AudioCacheMap();

							// The worker reads its own token: onDestroy may clear the field meanwhile.
							CancellationToken token = new SimpleCancellationToken();
							task = token;
							// FileNotFoundException subclasses IOException, so its catch must come
							// first. A missing cache file therefore leaves error false, and the
							// key is written into the empty new map, which is then saved.
							try {
								audioCacheMap.load(this, filename, token);
								if (token.isCancelled()) {
									cancelled = true;
									task = null;
									// Once cancelled is set, both the update and the ERROR
									// broadcast are skipped, so this is the run's only broadcast.
									broadcastCancelled(intent);
								}
								else {
									task = null;
								}
							}
							catch (FileNotFoundException e) {
							}
							catch (IOException e) {
								error = true;
								e.printStackTrace();
								task = null;
							}

							// The key is changed only when the load neither failed nor was
							// cancelled, so a partly loaded map is never written back.
							if (!error && !cancelled) {
								audioCacheMap.setFileName(key, path);
								audioCacheMap.setKeep(key, true);
								audioCacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

								// Save the file cache

								if ((filename != null) && (filename.length() > 0)) {
									// A new token starts out not cancelled, and pointing the field
									// at it lets a CANCEL during the save reach the save.
									token = new SimpleCancellationToken();
									task = token;
									try {
										audioCacheMap.save(this, filename, token);
										// cancelled keeps the ERROR check below from also firing.
										if (token.isCancelled()) {
											cancelled = true;
											broadcastCancelled(intent);
										}
										else {
											task = null;
											Intent broadcastIntent = new Intent();
											broadcastIntent.setAction("com.mivorio.dev137436.app343890.AudioCacheUpdater.broadcast.SAVED");
											broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
											if (intent != null) {
												broadcastIntent.putExtras(intent.getExtras());
											}
											localBroadcastManager.sendBroadcast(broadcastIntent);
										}
									}
									catch (IOException e) {
										// The error flag routes a failed save to the ERROR
										// broadcast below.
										error = true;
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
				// For example, load succeeds and save throws: error is true and cancelled is
				// false, so ERROR is sent. If the save was cancelled instead, only CANCELLED goes
				// out.
				if ((error) && !cancelled) {
					broadcastError(intent);
				}
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
		// Before O, foreground was never set, so this does nothing there.
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
	}

	/**
	 * Copies the request's extras so receivers can match the failure to its filename and key.
	 */
	private void broadcastError(Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.mivorio.dev137436.app343890.AudioCacheUpdater.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Carries the request's extras like the other broadcasts.
	 */
	private void broadcastCancelled(Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.mivorio.dev137436.app343890.AudioCacheUpdater.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Senders must use these exact strings; an intent with any other action is ignored by
	 * onHandleIntent.
	 */
	private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev137436.app343890.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String ACTION_CANCEL = "com.mivorio.dev137436.app343890.AudioCacheUpdater.action.CANCEL";

	/**
	 * Extra keys read by onHandleIntent for the cache file, the entry key and its downloaded file
	 * path.
	 */
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev137436.app343890.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.mivorio.dev137436.app343890.extra.KEY";
	private static final String EXTRA_PATH = "com.mivorio.dev137436.app343890.extra.PATH";
}
