package com.mivorio.dev183678.app175554;

final class Radio254201$17 implements Runnable {
	final Radio254201 this$0;
	final AudioItem val$audioItem;

	Radio254201$17(Radio254201 this$0, AudioItem val$audioItem) {
		this.this$0 = this$0;
		this.val$audioItem = val$audioItem;
	}

	@Override
	public final void run() {
		// Same blank-field fallback as the null-trackInfo case, but the timer is paused before the
		// fields are filled.
		this.this$0.removeDialog(3);
		this.this$0.updateTrackInfo();
		this.this$0.pauseUpdateTrackInfoTimer();
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		this.this$0.setTrackInfoList();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
