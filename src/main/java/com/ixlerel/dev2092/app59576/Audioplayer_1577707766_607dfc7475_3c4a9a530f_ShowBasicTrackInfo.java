/*
 * Shows the track details dialog from the item alone when no lookup result is used. It closes the
 * progress dialog, clears the pending task and item, and fills in the detail fields.
 */
package com.ixlerel.dev2092.app59576;

final class Audioplayer_1577707766_607dfc7475_3c4a9a530f_ShowBasicTrackInfo implements Runnable {// show basic track info
	final Audioplayer_1577707766_607dfc7475_3c4a9a530f outer;
	final AudioItem item;
	Audioplayer_1577707766_607dfc7475_3c4a9a530f_ShowBasicTrackInfo(Audioplayer_1577707766_607dfc7475_3c4a9a530f outerP, AudioItem itemP) {
		outer = outerP;
		item = itemP;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(Audioplayer_1577707766_607dfc7475_3c4a9a530f.DIALOG_GET_TRACK_INFO);
		Audioplayer_1577707766_607dfc7475_3c4a9a530f.clearTrackInfoTask(outer);
		Audioplayer_1577707766_607dfc7475_3c4a9a530f.clearTrackInfoItem(outer);

		outer.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so that values from an earlier track are
		// not shown. Only the title and description come from the item.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audioplayer_1577707766_607dfc7475_3c4a9a530f.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(Audioplayer_1577707766_607dfc7475_3c4a9a530f.DIALOG_TRACK_DETAILS);
	}
}
