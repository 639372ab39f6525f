/*
 * Runs on the IntentService worker, one intent at a time. The ringtone type chooses both the
 * public directory and the MediaStore flag. The source is opened from assets or over HTTP, then a
 * MediaStore entry is created and the bytes are copied into it. Only then is that entry made the
 * default sound. Every failure leaves through sendError, which reuses the broadcast intent already
 * carrying the type.
 */
package com.mivorio.dev137436.app343890;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies an AudioItem into the public folder for a sound type, registers it with MediaStore and
 * makes it the default ringtone, notification or alarm sound. It reports the outcome as a local
 * RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app343890.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev137436.app343890.SetRingtoneService.AUDIO_FOLDER");
		// The -1 default falls to the final else branch, so a missing type is reported as a type
		// error.
		int type = intent.getIntExtra("com.mivorio.dev137436.app343890.SetRingtoneService.RINGTONE_TYPE", -1);

		Intent broadcastIntent = new Intent();
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Put before any branch so both success and error broadcasts tell the receiver which type
		// they concern.
		broadcastIntent.putExtra("com.mivorio.dev137436.app343890.SetRingtoneService.RINGTONE_TYPE", type);
		String directory;
		String flag;
		if (type == RingtoneManager.TYPE_RINGTONE) {
			directory = Environment.DIRECTORY_RINGTONES;
			flag = MediaStore.Audio.Media.IS_RINGTONE;
		}
		else if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.Media.IS_NOTIFICATION;
		}
		else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.Media.IS_ALARM;
		}
		else {
			sendError(broadcastIntent, getString(R.string.ringtone_error_type, type));
			return;
		}
		// Checked after the type, so an unknown type is reported first even when the item is
		// missing too.
		if ((item == null) || (item.uri == null)) {
			sendError(broadcastIntent, getString(R.string.ringtone_error_no_item));
			return;
		}

		try {
			HttpURLConnection connection = null;
			InputStream in;
			if (item.isAsset()) {
				in = getAssets().open((folder == null) || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
			}
			else {
				// Every non-asset uri is opened as a URL; the connection is kept so it can be
				// disconnected after copying.
				connection = (HttpURLConnection) new URL(item.uri).openConnection();
				in = connection.getInputStream();
			}

			ContentValues values = new ContentValues();
			// An empty or missing title falls back to the generated file name.
			values.put(MediaStore.MediaColumns.TITLE, (item.title != null) && !item.title.isEmpty() ? item.title : getFileName(item));
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			values.put(flag, true);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri uri;
			OutputStream output;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: MediaStore creates the file in the folder and opens it for writing.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, getFileName(item));
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// Writes into the row the insert just created.
				output = getContentResolver().openOutputStream(uri);
			}
			else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// The result is ignored because false also comes back when the folder already
				// exists.
				dir.mkdirs();
				File file = new File(dir, getFileName(item));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// Registers the path before the file exists; the content uri is chosen from the
				// path itself.
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				output = new FileOutputStream(file);
			}
			// Both streams close even when the copy fails, and the output is closed before the
			// entry becomes the default.
			try (InputStream input = in; OutputStream out = output) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = input.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			// In either branch uri is the row returned by insert.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

			broadcastIntent.setAction("com.mivorio.dev137436.app343890.SetRingtoneService.RINGTONE_SET");
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		}
		catch (IOException e) {
			// Opening, reading or writing failures are reported as a copy error with the
			// exception's message.
			e.printStackTrace();
			sendError(broadcastIntent, getString(R.string.ringtone_error_copy, e.getMessage()));
		}
		catch (SecurityException e) {
			e.printStackTrace();
			// A denied permission, whether for storage or for changing the default sound, gets its
			// own message.
			sendError(broadcastIntent, getString(R.string.ringtone_error_permission, e.getMessage()));
		}
	}

	/**
	 * The title, or else the uri's last segment without its extension, with characters that are
	 * not allowed in file names replaced, followed by the uri's extension (".mp3" when it has none).
	 */
	private static String getFileName(AudioItem item) {
		// For an asset uri "audio/song.ogg" the segment is "song.ogg", the extension ".ogg", and
		// the name the title or else "song".
		String segment = Uri.parse(item.uri).getLastPathSegment();
		if (segment == null) {
			segment = "";
		}
		int dot = segment.lastIndexOf('.');
		// dot > 0 treats a leading dot as no extension: ".hidden" gives name ".hidden" and
		// extension ".mp3".
		String extension = dot > 0 ? segment.substring(dot) : ".mp3";
		String name = (item.title != null) && !item.title.trim().isEmpty() ? item.title : (dot > 0 ? segment.substring(0, dot) : segment);
		// Backslash, slash, colon, star, question mark, quote, angle brackets, pipe and control
		// characters become underscores, so "AC/DC: Live" gives "AC_DC_ Live".
		name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
		// An empty result, such as a missing title with a uri that has no path, gives "sound.mp3".
		return (name.isEmpty() ? "sound" : name) + extension;
	}

	private void sendError(Intent broadcastIntent, String message) {
		broadcastIntent.setAction("com.mivorio.dev137436.app343890.SetRingtoneService.ERROR");
		broadcastIntent.putExtra("com.mivorio.dev137436.app343890.SetRingtoneService.ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
