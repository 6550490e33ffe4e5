/*
 * Points every hook of the inherited player screen at
 * Audioplayer_1602671220_5f66cb5807_PlaylistManager and at this player's own arrays and files, so
 * the loading, expanding, caching and track-info logic of the base screen runs unchanged on a
 * separate playlist.
 */
package com.weltatec.blackpinksongallnew;

import android.content.Intent;

/**
 * The first audio player: the same screen as {@link Audioplayer_1602672203_654a0e4a54}, with its
 * own playlist manager, track arrays and files.
 */
public class Audioplayer_1602671220_5f66cb5807 extends Audioplayer_1602672203_654a0e4a54 {
	@Override
	protected String getActionPrefix() {
		return Audioplayer_1602671220_5f66cb5807_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Class<?> getManagerClass() {
		return Audioplayer_1602671220_5f66cb5807_PlaylistManager.class;
	}

	@Override
	protected Intent createLoadIntent() {
		return Audioplayer_1602671220_5f66cb5807_PlaylistManager.createLoadIntent(this, getPlaylistFileName());
	}

	@Override
	protected Playlist getLoadedPlaylist() {
		return Audioplayer_1602671220_5f66cb5807_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setLoadedPlaylist(Playlist playlist) {
		Audioplayer_1602671220_5f66cb5807_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected int[] getTrackArrays() {
		// The order is read by index in expandPlaylist: 0 file names, 1 titles, 2 descriptions, 3
		// track types.
		return new int[] {R.array.Audioplayer_1602671220_5f66cb5807_files, R.array.Audioplayer_1602671220_5f66cb5807_titles,
				R.array.Audioplayer_1602671220_5f66cb5807_descriptions, R.array.Audioplayer_1602671220_5f66cb5807_track_types};
	}

	@Override
	protected String getPlaylistFileName() {
		// Differs from the base player's file name, so each player keeps its own playlist and
		// cache files.
		return "Audioplayer_1602671220_5f66cb5807.playlist";
	}

	@Override
	protected String getCacheFileName() {
		return "Audioplayer_1602671220_5f66cb5807.cache";
	}
}
