/*
 * Lists the tracks of a playlist, keeps each row's cache state current and shows a tapped track's
 * info. onCreate starts the playlist manager's load; PlaylistReceiver answers PLAYLIST_LOADED or
 * PLAYLIST_NOT_LOADED by sending EXPAND, and on PLAYLIST_EXPANDED fills the list. The cache
 * service is started and bound, and its status and deletion broadcasts redraw the rows. Track info
 * runs a TrackInfoLoader on a worker thread; readTags posts MetadataShower or TitleAndPathShower
 * to the main thread to fill the info fields and open dialog 2, and a recorded error posts
 * ErrorToastShower. The hooks from getActionPrefix to getCacheFileName let a subclass run the same
 * screen on another manager, playlist and cache file.
 */
package com.weltatec.blackpinksongallnew;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Audio player screen: lists the tracks of its playlist, which its PlaylistManager loads, expands
 * with the tracks of its arrays and saves. A tap on a track offers its info and the download,
 * delete and cancel actions of the audio cache, and each row shows the track's cache state.
 */
public class Audioplayer_1602672203_654a0e4a54 extends DashboardActivity {
	/**
	 * The prefix is fixed, not taken from getActionPrefix, so every subclass sends its own manager
	 * the same extra names.
	 */
	private static final String EXTRA = "com.weltatec.blackpinksongallnew.PlaylistManager.extra.";

	/**
	 * Filled on the main thread by MetadataShower or TitleAndPathShower and read by buildInfoText.
	 */
	private String infoTitle;
	private String infoArtist;
	private String infoAlbum;
	private String infoGenre;
	private String infoComment;
	private String infoPath;
	private boolean trackInfoReady;
	/**
	 * Written by TrackInfoCallback.onError and read on the loader's thread after load returns.
	 */
	private String trackInfoError;
	/**
	 * The message of dialog 2, read when that dialog is built.
	 */
	private String trackInfoText = "";
	/**
	 * Set on the loader's thread in readTags; released and cleared on the main thread by
	 * releaseRetriever.
	 */
	private MediaMetadataRetriever retriever;
	/**
	 * The most recent loader, kept so onDestroy can cancel it.
	 */
	private TrackInfoLoader trackInfoLoader;

	/**
	 * Rebuilt by showTracks; TrackAdapter reads rows from it by position.
	 */
	private final List<AudioItem> items = new ArrayList<>();
	private final TrackAdapter adapter = new TrackAdapter();
	/**
	 * Null until the cache service connects and after it disconnects; rows then show no state and
	 * the download, delete and cancel actions are skipped.
	 */
	private AudioCacheManager cacheManager;

	private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();
	private final BroadcastReceiver cacheReceiver = new CacheReceiver();
	private final ServiceConnection cacheConnection = new CacheConnection();

	@Override
	protected boolean shouldHideActionBar() {
		return false;
	}

	@Override
	protected boolean showsAdLayout() {
		return true;
	}

	protected String getActionPrefix() {
		return Audioplayer_1602672203_654a0e4a54_PlaylistManager.getActionPrefix();
	}

	protected Class<?> getManagerClass() {
		return Audioplayer_1602672203_654a0e4a54_PlaylistManager.class;
	}

	protected Intent createLoadIntent() {
		return Audioplayer_1602672203_654a0e4a54_PlaylistManager.createLoadIntent(this, getPlaylistFileName());
	}

	protected Playlist getLoadedPlaylist() {
		return Audioplayer_1602672203_654a0e4a54_PlaylistManager.getLoadedPlaylist();
	}

	protected void setLoadedPlaylist(Playlist playlist) {
		Audioplayer_1602672203_654a0e4a54_PlaylistManager.setLoadedPlaylist(playlist);
	}

	/**
	 * The file names, titles, descriptions and track types of the tracks the playlist offers.
	 */
	protected int[] getTrackArrays() {
		return new int[] {R.array.Audioplayer_1602672203_654a0e4a54_files, R.array.Audioplayer_1602672203_654a0e4a54_titles,
				R.array.Audioplayer_1602672203_654a0e4a54_descriptions, R.array.Audioplayer_1602672203_654a0e4a54_track_types};
	}

	protected String getPlaylistFileName() {
		return "Audioplayer_1602672203_654a0e4a54.playlist";
	}

	protected String getCacheFileName() {
		return "Audioplayer_1602672203_654a0e4a54.cache";
	}

	/**
	 * Uses the list view the superclass sets up, so it must come after super.onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		recyclerView.setAdapter(adapter);

		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter playlistFilter = new IntentFilter();
		// Each action is the prefix plus the event, e.g. prefix + "broadcast.PLAYLIST_LOADED";
		// receivers are registered before the load starts so its answer is not missed.
		for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
			playlistFilter.addAction(getActionPrefix() + "broadcast." + event);
		}
		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
		cacheFilter.addAction(AudioCacheService.BROADCAST_DELETED);
		cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

		startService(createLoadIntent());
		// Started as well as bound, so the cache service keeps running after unbindService;
		// binding hands CacheConnection the AudioCacheManager.
		Intent cacheIntent = new Intent(AudioCacheService.ACTION_START_CACHE, null, this, AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		// Undoes what onCreate registered and bound.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel();
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * Expands the loaded playlist with the tracks of this player's arrays and saves the result.
	 */
	private void expandPlaylist() {
		int[] arrays = getTrackArrays();
		// The manager answers with PLAYLIST_EXPANDED, which makes PlaylistReceiver show the
		// tracks.
		startService(new Intent(getActionPrefix() + "action.EXPAND", null, this, getManagerClass())
				.putExtra(EXTRA + "FILES_RES_ID", arrays[0])
				.putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
				.putExtra(EXTRA + "FILENAME", getPlaylistFileName())
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	private void showTracks(Playlist playlist) {
		items.clear();
		// Titles and file names are paired by index, so titles must be at least as long as
		// fileNames.
		for (int i = 0; i < playlist.fileNames.length; i++) {
			items.add(new AudioItem(playlist.titles[i], playlist.fileNames[i]));
		}
		adapter.notifyDataSetChanged();
	}

	private void onTrackSelected(final AudioItem item) {
		new AlertDialog.Builder(this)
				.setTitle(item.title)
				.setItems(R.array.track_actions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which indexes R.array.track_actions: 0 shows info, 1 downloads, 2
						// deletes and any other index cancels; only info works without a cache
						// connection.
						if (which == 0) {
							showTrackInfo(item);
						} else if (cacheManager == null) {
							return;
						} else if (which == 1) {
							cacheManager.downloadFile(item.path);
						} else if (which == 2) {
							cacheManager.deleteCachedFile(item.path);
						} else {
							cacheManager.cancelDownload(item.path);
						}
					}
				})
				.show();
	}

	/**
	 * Shows the progress dialog while the loader resolves the track on a worker thread; the
	 * track-info classes then show dialog 2 or the error toast.
	 */
	private void showTrackInfo(final AudioItem item) {
		// Reset so a previous track's readiness or error does not carry over into this request.
		trackInfoReady = false;
		trackInfoError = null;
		// Dialog 3 is the progress dialog built in onCreateDialog.
		showDialog(3);
		final TrackInfoLoader loader = new TrackInfoLoader(cacheManager);
		trackInfoLoader = loader;
		new Thread(new Runnable() {
			@Override
			public void run() {
				loader.load(item, new TrackInfoCallback(item));
				// onError writes trackInfoError during load on this thread, so this check sees
				// this request's error.
				if (trackInfoError != null) {
					runOnUiThread(new ErrorToastShower());
				}
			}
		}).start();
	}

	/**
	 * Reads the track's tags on the loader's thread and hands them to the main thread.
	 */
	private void readTags(final AudioItem item, TrackInfo trackInfo) {
		// Kept in the field so releaseRetriever can free it later from the main thread.
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		this.retriever = retriever;
		try {
			// Network URLs go through the overload with a header map, here empty; local paths use
			// the plain one.
			if (URLUtil.isNetworkUrl(trackInfo.dataSource)) {
				retriever.setDataSource(trackInfo.dataSource, new HashMap<String, String>());
			} else {
				retriever.setDataSource(trackInfo.dataSource);
			}
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			// Null only when all three tags are missing; MetadataShower then blanks those fields.
			final Metadata metadata = artist == null && album == null && genre == null
					? null : new Metadata(artist, album, genre);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new MetadataShower(item).onMetadata(metadata);
				}
			});
		} catch (RuntimeException e) {
			// Thrown when the source can't be opened or read; the info then falls back to title
			// and path, and TitleAndPathShower releases the retriever.
			runOnUiThread(new TitleAndPathShower(item));
		}
	}

	/**
	 * Drops the dialog 2 built for an earlier track, so it is built again with this one's info.
	 */
	private void dropInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Builds dialog 2's text from the info fields, leaving out the empty ones.
	 */
	private void buildInfoText() {
		// Example: title "Song", artist null, album "", genre "Pop" and path "/a.mp3" give three
		// lines, title, genre and path, each formatted by its label string.
		StringBuilder text = new StringBuilder();
		String[] values = {infoTitle, infoArtist, infoAlbum, infoGenre, infoPath};
		int[] labels = {R.string.track_info_title, R.string.track_info_artist, R.string.track_info_album,
				R.string.track_info_genre, R.string.track_info_path};
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null && values[i].length() > 0) {
				text.append(text.length() > 0 ? "\n" : "").append(getString(labels[i], values[i]));
			}
		}
		trackInfoText = text.toString();
	}

	/**
	 * Releases what the tag reading held.
	 */
	private void releaseRetriever() {
		// A failing release is only logged; the field is cleared either way, so a second call does
		// nothing.
		if (retriever != null) {
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			retriever = null;
		}
	}

	/**
	 * Tied to one item, so the info shown is for the track that was tapped.
	 */
	private final class TrackInfoCallback implements TrackInfoLoader.Callback {
		final AudioItem item;

		TrackInfoCallback(AudioItem item) {
			this.item = item;
		}

		@Override
		public final void onTrackInfoLoaded(TrackInfo trackInfo) {
			// Hands the loaded track info for this item to readTags.
			readTags(item, trackInfo);
		}

		@Override
		public final void onError(String errorMessage, int errorCode) {
			// Only an I/O error and a missing source record the message; any other code leaves
			// trackInfoError unchanged.
			if (errorCode == TrackInfoLoader.ERROR_IO || errorCode == TrackInfoLoader.ERROR_SOURCE_MISSING) {
				trackInfoError = errorMessage;
			}
		}
	}

	/**
	 * Run through runOnUiThread from readTags, so it changes the dialogs and fields on the main
	 * thread.
	 */
	private final class MetadataShower implements MetadataListener {
		final AudioItem item;

		MetadataShower(AudioItem item) {
			this.item = item;
		}

		@Override
		public final void onMetadata(Metadata metadata) {
			// Removes dialog 3 before the info fields are filled and dialog 2 is shown.
			removeDialog(3);
			dropInfoDialog();
			infoTitle = item.title;
			// Without metadata, artist, album and genre are blanked so no values from an earlier track
			// remain. The comment is always cleared.
			if (metadata != null) {
				infoArtist = metadata.artist;
				infoAlbum = metadata.album;
				infoGenre = metadata.genre;
			} else
			{
				infoArtist = "";
				infoAlbum = "";
				infoGenre = "";
			}
			infoComment = "";
			infoPath = item.path;
			buildInfoText();
			// Set before releaseRetriever and showDialog(2) run.
			trackInfoReady = true;
			releaseRetriever();
			showDialog(2);
		}
	}

	/**
	 * Posted by readTags when opening or reading the source throws.
	 */
	private final class TitleAndPathShower implements Runnable {
		final AudioItem item;

		TitleAndPathShower(AudioItem item) {
			this.item = item;
		}

		@Override
		public final void run() {
			removeDialog(3);
			dropInfoDialog();
			releaseRetriever();
			infoTitle = item.title;
			infoArtist = "";
			infoAlbum = "";
			infoGenre = "";
			infoComment = "";
			infoPath = item.path;
			buildInfoText();
			// Marked ready even though only title and path are known, so dialog 2 still opens.
			trackInfoReady = true;
			showDialog(2);
		}
	}

	/**
	 * Posted only when the loader recorded an I/O or missing-source error.
	 */
	private final class ErrorToastShower implements Runnable {
		@Override
		public final void run() {
			removeDialog(3);
			// The player supplies the Context. Dialog 3 is removed first so it does not stay up
			// behind the toast.
			Toast.makeText(Audioplayer_1602672203_654a0e4a54.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// A dialog is built once per id until removed, so dialog 2's message is fixed when it is
		// first shown.
		if (id == 2) {
			return new AlertDialog.Builder(this)
					.setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		} else if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.loading_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	private final class PlaylistReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Example: prefix + "broadcast.PLAYLIST_LOADED" leaves "broadcast.PLAYLIST_LOADED",
			// which is compared below.
			final String event = intent.getAction().substring(getActionPrefix().length());
			if (event.equals("broadcast.PLAYLIST_NOT_LOADED")) {
				// First run, or an unreadable file: start from an empty playlist
				Playlist playlist = new Playlist();
				playlist.playlistId = getPlaylistFileName();
				setLoadedPlaylist(playlist);
				expandPlaylist();
			} else if (event.equals("broadcast.PLAYLIST_LOADED")) {
				expandPlaylist();
			} else if (event.equals("broadcast.PLAYLIST_EXPANDED") && getLoadedPlaylist() != null) {
				showTracks(getLoadedPlaylist());
			}
		}
	}

	private final class CacheReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every row is redrawn, since the broadcast's track is not looked up.
			adapter.notifyDataSetChanged();
		}
	}

	private final class CacheConnection implements ServiceConnection {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The unchecked cast assumes the service's binder is a ServiceBinder of
			// AudioCacheManager.
			cacheManager = ((ServiceBinder<AudioCacheManager>) service).getService();
			// Selects this player's cache file before the rows are redrawn with their states.
			cacheManager.setCurrentAudioCacheFile(getCacheFileName());
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheManager = null;
		}
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(LayoutInflater.from(parent.getContext())
					.inflate(android.R.layout.simple_list_item_2, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			final AudioItem item = items.get(position);
			holder.title.setText(item.title);
			String state = "";
			if (cacheManager != null) {
				CacheItem cacheItem = cacheManager.getCacheItem(item.path);
				String[] labels = getResources().getStringArray(R.array.cache_state_labels);
				// A downloaded item always shows the DOWNLOADED label; labels are indexed by State
				// ordinal, so cache_state_labels must follow the enum's order.
				state = labels[cacheItem.downloaded ? CacheItem.State.DOWNLOADED.ordinal() : cacheItem.state.ordinal()];
			}
			holder.state.setText(state);
			// Set on every bind because a holder is reused for other positions.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onTrackSelected(item);
				}
			});
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
	}

	private static final class TrackHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView state;

		TrackHolder(View view) {
			super(view);
			// simple_list_item_2's two text views hold the title and the cache state.
			title = view.findViewById(android.R.id.text1);
			state = view.findViewById(android.R.id.text2);
		}
	}
}
