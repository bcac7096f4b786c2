package com.mivorio.dev183678.app175554;

final class Radio254201$16 implements TrackInfoCallback {
	final Radio254201 this$0;
	final AudioItem val$audioItem;

	Radio254201$16(Radio254201 this$0, AudioItem val$audioItem) {
		this.this$0 = this$0;
		this.val$audioItem = val$audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the new fields.
		this.this$0.removeDialog(3);
		this.this$0.updateTrackInfo();
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		// A null trackInfo blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		// Title and description always come from the captured audio item, not from trackInfo.
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		this.this$0.setTrackInfoList();
		this.this$0.showingTrackInfo = true;
		// The timer stays paused while the info is shown.
		this.this$0.pauseUpdateTrackInfoTimer();
		this.this$0.showDialog(2);
	}
}
