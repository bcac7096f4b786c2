package com.mivorio.dev183678.app175554;

import android.widget.Toast;

final class Radio254201$18 implements Runnable {
	final Radio254201 this$0;

	Radio254201$18(Radio254201 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
