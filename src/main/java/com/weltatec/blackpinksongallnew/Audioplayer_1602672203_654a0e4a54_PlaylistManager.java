/*
 * Runs playlist work one intent at a time on a worker thread and reports each outcome as a local
 * broadcast. A load reads a playlist file through a file store, checks its age and caches the
 * result in a static field. Expand and save intents use that cached playlist, so a load has to
 * succeed first; if nothing is cached, expanding broadcasts ERROR_EXPANDING and saving broadcasts
 * ERROR_SAVING. Every step writes its status to SharedPreferences, which the static readers query.
 * A cancel intent is acted on in onStartCommand on the main thread, and onHandleIntent checks the
 * cancel flags after each long step.
 */
package com.weltatec.blackpinksongallnew;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the outcome through local broadcasts.
 */
public class Audioplayer_1602672203_654a0e4a54_PlaylistManager extends IntentService {
	/**
	 * Used both as the prefix of actions and broadcasts and as the SharedPreferences file name
	 * that readStatus reads.
	 */
	private static final String MANAGER_NAME =
					"com.weltatec.blackpinksongallnew.Audioplayer_1602672203_654a0e4a54.PlaylistManager";
	// Prefix of the intent extras
	private static final String PREFIX =
					"com.weltatec.blackpinksongallnew.PlaylistManager";

	private static final String ACTION_LOAD =
					MANAGER_NAME + ".action.LOAD";
	private static final String ACTION_EXPAND =
					MANAGER_NAME + ".action.EXPAND";
	private static final String ACTION_SAVE =
					MANAGER_NAME + ".action.SAVE";
	private static final String ACTION_CANCEL =
					MANAGER_NAME + ".action.CANCEL";

	/**
	 * All broadcast actions start with MANAGER_NAME, so receivers can match them through
	 * getActionPrefix.
	 */
	private static final String EVENT_PLAYLIST_LOADED =
					MANAGER_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String EVENT_PLAYLIST_NOT_LOADED =
					MANAGER_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String EVENT_PLAYLIST_EXPANDED =
					MANAGER_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String EVENT_PLAYLIST_SAVED =
					MANAGER_NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String EVENT_ERROR =
					MANAGER_NAME + ".broadcast.ERROR";

	private static final String STATUS_KEY = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 ms. This is the max age a load uses when its intent carries no
	 * MAX_AGE_MILLISECS extra.
	 */
	private static final long DAY_IN_MILLISECS = 86400000L;


	/**
	 * Static so the playlist outlives the service instance, which the IntentService stops once its
	 * queue is empty; a later expand or save intent may run in a new instance.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFileStore fileStore;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Sets a max age of 0, which turns off the staleness check in loadPlaylist, so any file that
	 * loads without error is reported as FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Create intent and add params as extras
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
						Audioplayer_1602672203_654a0e4a54_PlaylistManager.class);
		loadIntent.putExtra(PREFIX + ".extra.FILENAME", filename);
		loadIntent.putExtra(PREFIX + ".extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	public Audioplayer_1602672203_654a0e4a54_PlaylistManager() {
		super("Audioplayer_1602672203_654a0e4a54_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so the broadcast helpers can rely on this
		// being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Abort any work the filestore is actively doing or waiting to do,
		//   unless it is saving, as saving should not be aborted prematurely
		if (status != PlaylistStatus.SAVING &&
						fileStore != null && (fileStore.isActive() || fileStore.isPending())) {
			fileStore.abortReason = Playlist.PlaylistFileStore.AbortReason.CANCELLED;
		}

		// Abort any processing in the expander
		if (expander != null && (expander.isRunning() || expander.hasStarted())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	public static String getActionPrefix() {
		return MANAGER_NAME + ".";
	}

	@Override
	// Running on background thread, only one instance of this method will run
	//   at one time
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set status to 'loading'
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(PREFIX + ".extra.FILENAME");
				// Without the extra, a file older than one day counts as stale.
				final long maxAge = intent.getLongExtra(
								PREFIX + ".extra.MAX_AGE_MILLISECS", DAY_IN_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel can arrive on the main thread while loadPlaylist is running, so all
					// three cancellation signals are checked after it returns and before any
					// result is cached.
					if (!cancelled && (fileStore == null || !fileStore.isCancelled()) &&
									(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Cache playlist
							setLoadedPlaylist(playlist);
							// Send broadcast announcing that playlist has been loaded
							broadcastManager.sendBroadcast(new Intent()
											.setAction(EVENT_PLAYLIST_LOADED)
											.addCategory(Intent.CATEGORY_DEFAULT)
											.putExtra(PREFIX + ".extra.PLAYLIST_ID",
															playlist.playlistId)
											.putExtra(PREFIX + ".extra.FILENAME", filename));
						} else {
							// Send broadcast announcing that playlist could not be loaded
							broadcastManager.sendBroadcast(new Intent()
											.setAction(EVENT_PLAYLIST_NOT_LOADED)
											.addCategory(Intent.CATEGORY_DEFAULT)
											.putExtra(PREFIX + ".extra.STATUS",
															status.name())
											.putExtra(PREFIX + ".extra.FILENAME", filename));
						}
					} else {
						// Work was interrupted
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Set status to 'expanding'
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding works on whatever the last load or expand cached. A null cache is an
				// error.
				final Playlist sourcePlaylist = getLoadedPlaylist();
				String playlistId = null;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.playlistId;
				}

				// Only if expander has returned expanded playlist
				Playlist playlist = null;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					// Collate extras
					int allTracksRes = intent.getIntExtra(PREFIX + ".extra.FILES_RES_ID", 0);
					int allTitlesRes = intent.getIntExtra(PREFIX + ".extra.TITLES_RES_ID", 0);
					int allDescriptionsRes = intent.getIntExtra(PREFIX + ".extra.DESCRIPTIONS_RES_ID", 0);
					int allTrackTypesRes = intent.getIntExtra(PREFIX + ".extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(PREFIX + ".extra.FILENAME");
					// A null filename passes the empty check here. If saving is then requested,
					// savePlaylist rejects the null and broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) &&
									intent.getBooleanExtra(PREFIX + ".extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						// Work was interrupted
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.playlistId);
					} else {
						// Expand playlist
						if (sourcePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId,
												sourcePlaylist.folderName);
								if (expander != null) {
									String[] allFiles = resources.getStringArray(allTracksRes);
									String[] allTitles = resources.getStringArray(allTitlesRes);
									String[] allDescriptions = resources.getStringArray(allDescriptionsRes);
									String[] allTrackTypes = resources.getStringArray(allTrackTypesRes);
									// Copy the loaded playlist's file names, titles,
									//   descriptions and track types into the expander
									expander.fileNames = sourcePlaylist.fileNames;
									expander.titles = sourcePlaylist.titles;
									expander.descriptions = sourcePlaylist.descriptions;
									expander.trackTypes = sourcePlaylist.trackTypes;
									// A null result from finish leads to ERROR_EXPANDING below,
									// unless cancelled is set.
									playlist = expander.expand(allFiles, allTitles,
													allDescriptions, allTrackTypes)
													.finish();
								}
							}
						}
					}

					// Checked even when a playlist was built, so a cancel during expansion
					// discards the result instead of caching it.
					if (expander != null && expander.isCancelled()) {
						// Work was interrupted
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.playlistId);
					} else {
						if (playlist != null) {
							// Expansion succeeded
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first, and only then is the cache replaced and
							// the broadcast sent.
							AudioService.onPlaylistExpanded(playlist);

							// Send broadcast announcing that playlist has been expanded
							if (playlist != null) {
								// Cache expanded playlist
								setLoadedPlaylist(playlist);
								broadcastManager.sendBroadcast(new Intent()
												.setAction(EVENT_PLAYLIST_EXPANDED)
												.addCategory(Intent.CATEGORY_DEFAULT)
												.putExtra(PREFIX + ".extra.PLAYLIST_ID",
																playlist.playlistId));
							}

							// Saving runs inside the same intent, so the status goes EXPANDED,
							// then SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else if (!cancelled) {
							// Expansion failed
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylist.playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set status to 'saving'
				setStatus(PlaylistStatus.SAVING);

				// Saves the cached playlist. A null cache or a missing filename ends in
				// ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(),
								intent.getStringExtra(PREFIX + ".extra.FILENAME"));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread, so a cancel request takes effect while
	 *   onHandleIntent is still working
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before super queues the intent, so the flags are set at once while a queued
		// load or expand is still running. The cancel intent itself still reaches onHandleIntent,
		// which ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// Abort any processing in the filestore/expander
				if (fileStore != null) {
					fileStore.abortReason = Playlist.PlaylistFileStore.AbortReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the status ends as FRESH. Cancel, load error, STALE, NOT_FOUND
	 * and IOException all return null, with the status set where the caller can read it for the
	 * broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Create filestore
		fileStore = new Playlist.PlaylistFileStore();
		if (fileStore != null) {
			try {
				// The time is taken before loading, so the time spent loading does not add to the
				// file's age.
				final long loadTimestamp = System.currentTimeMillis();
				fileStore.load(this, filename);
				// Don't check the timestamp if the load was cancelled or
				//   errors occurred when loading
				if (fileStore.isCancelled() || fileStore.hasError()) {
					return null;
				} else {
					// With maxAge 86,400,000 and a file stamped 90,000,000 ms before the load,
					// ageOfFile is 90,000,000. That exceeds maxAge, so the status is STALE and
					// null is returned.
					final long ageOfFile = loadTimestamp - fileStore.timestamp;
					// With a max age set, the file is stale if it is older than
					//   the max age or its timestamp lies in the future
					if (maxAge > 0L && (ageOfFile < 0L || ageOfFile > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						Playlist playlist = fileStore.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistFileStore(playlist);
			if (fileStore == null) {
				return;
			}
			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Each change is written to preferences, so other components can see progress through
	 * readStatus without a broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save status
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(final String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(MANAGER_NAME,
						Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status can be read as soon as setStatus
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(MANAGER_NAME,
						Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS_KEY)) {
				String stringValue = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				value = PlaylistStatus.valueOf(stringValue);
			}
		}
		return value;
	}

	/**
	 * EXPANDING counts as loading here as well.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus value = readStatus(contextWrapper);
		return (value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus value = readStatus(contextWrapper);
		return (value == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus value = readStatus(contextWrapper);
		return (value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(EVENT_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PREFIX + ".extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends the current status field, so callers set the error status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(EVENT_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PREFIX + ".extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra(PREFIX + ".extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PREFIX + ".extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Static so expand and save intents, and other classes in the package, share the playlist
	 * cached by a load.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
}
