/*
 * Android IntentService that loads, expands and saves a shared playlist on its worker thread,
 * driven by LOAD, EXPAND, SAVE and CANCEL intent actions. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static isLoading, isExpanding and
 * isSaving checks can read progress from other components. Outcomes are reported through
 * LocalBroadcastManager broadcasts. The playlist is kept in a static field that LOAD, EXPAND or
 * setCurrentPlaylist fill, and that EXPAND and SAVE read. CANCEL is acted on in onStartCommand on
 * the main thread: it sets a flag and marks the storage and expander cancelled, which the worker
 * checks after each load or expand.
 */
package com.mivorio.dev137436.app343890;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev137436.app343890.Playlist.PlaylistExpander;
import com.mivorio.dev137436.app343890.Playlist.PlaylistExpander.ExpandState;
import com.mivorio.dev137436.app343890.Playlist.PlaylistStorage;
import com.mivorio.dev137436.app343890.Playlist.PlaylistStorage.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio61383_PlaylistManager extends IntentService
{
    /**
     * Storage object of the current load or save; volatile because the worker thread assigns it
     * while onStartCommand and onDestroy read and mark it from the main thread.
     */
    private volatile PlaylistStorage loader;
    /**
     * Expander of the current EXPAND request, shared between the two threads in the same way as
     * the storage object.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set by a CANCEL intent on the main thread; nothing in this class clears it, so it stays set
     * for the rest of this service instance.
     */
    private volatile boolean cancelled;
	/**
	 * Last status passed to setStatus; mirrors the persisted "STATUS" preference and is attached
	 * to error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static, so the playlist outlives a single service instance and is reachable through
	 * getCurrentPlaylist when no service is running.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Radio61383_PlaylistManager()
	{
		super("Radio61383_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Builds a LOAD intent whose max-age extra is 0, which loadPlaylist treats as no age limit,
	 * unlike the one-day default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String playlistName)
	{
		Intent intent = new Intent("com.mivorio.dev137436.app343890.Radio61383.PlaylistManager.action.LOAD", null, context, Radio61383_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app343890.PlaylistManager.extra.FILENAME", playlistName);
		intent.putExtra("com.mivorio.dev137436.app343890.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	public static String getPrefsName()
	{
		return "com.mivorio.dev137436.app343890.Radio61383.PlaylistManager.";
	}
	
	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when none was ever stored; a
	 * stored string that is not a PlaylistStatus constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev137436.app343890.Radio61383.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains("STATUS")))
		{
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made right after setStatus sees the new
	 * value.
	 */
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app343890.Radio61383.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
    
	/**
	 * Used for every status transition, keeping the in-memory field and the persisted preference
	 * in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}
	
    private void broadcastSaved(String playlistName)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev137436.app343890.Radio61383.PlaylistManager.broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev137436.app343890.PlaylistManager.extra.FILENAME", playlistName);
		broadcastManager.sendBroadcast(localIntent);
	}
    
    /**
     * Sends the current status name, so callers must call setStatus before this; a null name or id
     * is left out of the extras.
     */
    private void broadcastError(final String playlistName, final String playlistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev137436.app343890.Radio61383.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev137436.app343890.PlaylistManager.extra.STATUS", status.name());
		if (playlistName != null) localIntent.putExtra("com.mivorio.dev137436.app343890.PlaylistManager.extra.FILENAME", playlistName);
		if (playlistId != null) localIntent.putExtra("com.mivorio.dev137436.app343890.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * LOADING and EXPANDING both count as loading; every other status, including UNKNOWN when
	 * nothing is stored, does not.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		boolean isLoading;
		switch (readStatus(context))
		{
		case LOADING:
		case EXPANDING:
			isLoading = true;
			break;
		default:
			isLoading = false;
		}
		return isLoading;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * SAVING and EXPANDING both count as saving; every other status does not.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		boolean isSaving;
		switch (readStatus(context))
		{
		case SAVING:
		case EXPANDING:
			isSaving = true;
			break;
		default:
			isSaving = false;
		}
		return isSaving;
	}
	
	/**
	 * Returns null when storage reports cancellation or an error, when the file is too old,
	 * missing or unreadable. The age is measured from a time taken before the load starts, and
	 * only when maximumAgeMilliseconds is positive. Example: with the one-day limit of 86,400,000
	 * ms and a stored timestamp 90,000,000 ms earlier, the age exceeds the limit, the status
	 * becomes STALE and null is returned. A cancelled or errored load leaves the status as the
	 * caller set it.
	 */
	private Playlist loadPlaylist(String fileName, long maximumAgeMilliseconds)
	{
		Playlist playlist = null;
		
		loader = new PlaylistStorage();
		if (loader != null)
		{
			try
			{
				long currentTime = System.currentTimeMillis();
				
				loader.load(this, fileName);
				
				if (loader.isCancelled() || loader.state == LoadState.ERROR)
				{
					playlist = null;
				}
				else
				{
					long age = currentTime - loader.timestamp;
					if (maximumAgeMilliseconds > 0)
					{
						// A negative age means the stored timestamp lies after the current time;
						// that case is also treated as stale.
						if ((age < 0) || (age > maximumAgeMilliseconds))
						{
							// Playlist is older than allowed, so ignore it
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					// On success the status becomes FRESH and AudioService is told before the
					// caller broadcasts.
					playlist = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				// Playlist file doesn't exist
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Saves only with a non-null playlist and a non-empty name. Success sets SAVED, broadcasts
	 * PLAYLIST_SAVED and returns early. Invalid input or an IOException falls through to
	 * ERROR_SAVING and an error broadcast without a playlist id.
	 */
	private void savePlaylist(Playlist playlist, String playlistName)
	{
		if ((playlist != null) && (playlistName != null) && !"".equals(playlistName))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistStorage(playlist);
			
			if (loader == null)
			{
				return;
			}
			
			try
			{
				// Save current playlist.
				loader.save(this, playlistName);
				
				// Set the status for saving successful
				setStatus(PlaylistStatus.SAVED);
				
				// Send broadcast to let others know about this.
				broadcastSaved(playlistName);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached only on invalid arguments or after an IOException, because the success path
		// returns above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistName, null);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Don't cancel the storage task while the playlist is being saved.
		if (status != PlaylistStatus.SAVING)
		{
			// If loading is still pending or already running, cancel it.
			if (loader != null)
			{
				// Only pending or running work is cancelled. The storage is cancelled by writing
				// its state directly, while the expander goes through cancel().
				if ((loader.state == LoadState.PENDING) || (loader.state == LoadState.RUNNING))
				{
					loader.state = LoadState.CANCELLED;
				}
			}
		}
		// If expanding is still pending or already running, cancel it.
		if (expander != null)
		{
			if ((expander.state == ExpandState.PENDING) || (expander.state == ExpandState.RUNNING))
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued for onHandleIntent, so a CANCEL reaches
	 * a running LOAD or EXPAND instead of waiting behind it. The CANCEL intent is still passed to
	 * super and later handled as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app343890.Radio61383.PlaylistManager.action.CANCEL".equals(action))
			{
				// Flag the playlist manager as cancelled, just in case processing
				// has not yet started, and stop the service.
				cancelled = true;
				if (loader != null)
				{
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Runs on the service's single worker thread, one intent at a time, and dispatches on the
	 * action string.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev137436.app343890.Radio61383.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev137436.app343890.PlaylistManager.extra.FILENAME");
				// A missing max-age extra defaults to one day; createLoadIntent sends 0, which
				// turns the age check off.
				final long maximumAgeMilliseconds = intent.getLongExtra("com.mivorio.dev137436.app343890.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if ((fileName == null) || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maximumAgeMilliseconds);
				
				// Stop here if loading or expanding was cancelled.
				if (cancelled ||
					((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled()))
				{
					// This check runs after loadPlaylist returns, so a cancel that arrives
					// mid-load replaces whatever status the load set, including FRESH.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// Send error broadcast to let others know about this.
					broadcastError(fileName, null);
					return;
				}
				
				if (playlist != null)
				{
					if (playlist != null)
					{
						// Send broadcast to let others know about this.
						Intent localIntent = new Intent();
						localIntent.setAction("com.mivorio.dev137436.app343890.Radio61383.PlaylistManager.broadcast.PLAYLIST_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending, so receivers that call getCurrentPlaylist see the
						// new playlist.
						currentPlaylist = playlist;
						localIntent.putExtra("com.mivorio.dev137436.app343890.PlaylistManager.extra.FILENAME", fileName);
						localIntent.putExtra("com.mivorio.dev137436.app343890.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
				else
				{
					// Send broadcast to let others know about this.
					Intent localIntent = new Intent();
					localIntent.setAction("com.mivorio.dev137436.app343890.Radio61383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
					// or still LOADING when storage reported an error state.
					localIntent.putExtra("com.mivorio.dev137436.app343890.PlaylistManager.extra.STATUS", status.name());
					localIntent.putExtra("com.mivorio.dev137436.app343890.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(localIntent);
				}
				return;
			}
			
			if ("com.mivorio.dev137436.app343890.Radio61383.PlaylistManager.action.EXPAND".equals(action))
			{
				// Builds a new playlist from four string-array resources named by id extras,
				// reusing the current playlist's id, title and metadata.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					
					int filesResId = intent.getIntExtra("com.mivorio.dev137436.app343890.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app343890.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app343890.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app343890.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev137436.app343890.PlaylistManager.extra.FILENAME");
					// An empty file name forces this to false; a null name does not, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(fileName) ? false : intent.getBooleanExtra("com.mivorio.dev137436.app343890.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					Playlist expanded = null;
					if (cancelled)
					{
						// User wants to cancel this.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Send error broadcast to let others know about this.
						broadcastError(null, playlist.id);
					}
					else if (null != playlist)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] files, titles, descriptions, trackTypes;
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								
								// Expand the playlist
								PlaylistExpander currentExpander = expander;
								currentExpander.artwork = playlist.artwork;
								currentExpander.description = playlist.description;
								currentExpander.category = playlist.category;
								currentExpander.source = playlist.source;
								expanded = currentExpander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}				
					}
					
					// Checked after expansion, so a cancel during expansion skips the EXPANDED
					// status, the broadcast and any save.
					if ((expander != null) && expander.isCancelled())
					{
						// User wants to cancel this, so don't save.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Send error broadcast to let others know about this.
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null)
					{
						// On success the status moves to EXPANDED, and then to SAVING and SAVED or
						// ERROR_SAVING if a save follows. currentPlaylist is replaced by the
						// expanded playlist before the broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null)
						{
							// Send broadcast to let others know about this.
							Intent localIntent = new Intent();
							localIntent.setAction("com.mivorio.dev137436.app343890.Radio61383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							localIntent.putExtra("com.mivorio.dev137436.app343890.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						if (saveAfterExpanding)
						{
							savePlaylist(expanded, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Send error broadcast to let others know about this.
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No playlist is currently loaded.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Send error broadcast to let others know about this.
					broadcastError(null, null);
				}
				return;
			}
			
			if ("com.mivorio.dev137436.app343890.Radio61383.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again and does all validation; a null currentPlaylist
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev137436.app343890.PlaylistManager.extra.FILENAME"));
				return;
			}
			
			if ("com.mivorio.dev137436.app343890.Radio61383.PlaylistManager.action.CANCEL".equals(action))
			{
				// Nothing to do here; cancelling is handled in onStartCommand.
			}
			return;
		}
	}
}
