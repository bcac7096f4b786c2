package com.mivorio.dev183678.app175554;

import android.widget.Toast;

final class Radio254201_TrackInfoFailedNotice implements Runnable {
	final Radio254201 activity;

	Radio254201_TrackInfoFailedNotice(Radio254201 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
