package com.mivorio.dev183678.app175554;

final class Radio254201$15 implements TrackInfoTask.ResolveCallback {
	final Radio254201 this$0;
	final AudioItem val$audioItem;

	Radio254201$15(Radio254201 this$0, AudioItem val$audioItem) {
		this.this$0 = this$0;
		this.val$audioItem = val$audioItem;
	}

	@Override
	public final void onResolved(StreamResult result) {
		// The audio item captured when this callback was created is updated, not the one playing
		// at resolve time.
		this.this$0.updateStreamUrl(this.val$audioItem, result);
	}

	@Override
	public final void onFailure(String streamUrl, int status) {
		// Only statuses -3 and -1 keep the failing URL in lastBadHtml. Every other status is
		// not remembered. Either way the item is shown without stream data.
		switch (status) {
			case -3:
			case -1:
				this.this$0.lastBadHtml = streamUrl;
				break;
			default:
				break;
		}
		this.this$0.updateStreamUrl(this.val$audioItem, null);
	}
}
