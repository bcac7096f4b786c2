package com.mivorio.dev183678.app175554;

final class Radio254201_StreamInfoCallback implements TrackInfoTask.ResolveCallback {
	final Radio254201 activity;
	final AudioItem audioItem;

	Radio254201_StreamInfoCallback(Radio254201 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResolved(StreamResult result) {
		// The audio item captured when this callback was created is updated, not the one playing
		// at resolve time.
		this.activity.showStreamInfo(this.audioItem, result);
	}

	@Override
	public final void onFailure(String streamUrl, int status) {
		// Only statuses -3 and -1 keep the failing URL in lastBadHtml. Every other status is
		// not remembered. Either way the item is shown without stream data.
		switch (status) {
			case ShoutcastInfoTask.STATUS_NO_STATUS_LINE:
			case ShoutcastInfoTask.STATUS_UNREACHABLE:
				this.activity.lastBadHtml = streamUrl;
				break;
			default:
				break;
		}
		this.activity.showStreamInfo(this.audioItem, null);
	}
}
