/*
 * Closes the track info progress dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.ixlerel.dev2092.app59576;

import android.widget.Toast;

final class Audioplayer_1577707766_607dfc7475_3c4a9a530f_ShowNoTrackInfo implements Runnable {
	final Audioplayer_1577707766_607dfc7475_3c4a9a530f outer;
	Audioplayer_1577707766_607dfc7475_3c4a9a530f_ShowNoTrackInfo(Audioplayer_1577707766_607dfc7475_3c4a9a530f outerP) {
		outer = outerP;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(Audioplayer_1577707766_607dfc7475_3c4a9a530f.DIALOG_GET_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
