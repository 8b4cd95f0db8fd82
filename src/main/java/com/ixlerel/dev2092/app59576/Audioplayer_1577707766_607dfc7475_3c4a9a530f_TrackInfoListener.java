/*
 * Receives a track info lookup result for one AudioItem and shows the outer activity's track
 * details dialog. The title and description always come from the item, and artist, album and year
 * come from the lookup when it returns one.
 */
package com.ixlerel.dev2092.app59576;

final class Audioplayer_1577707766_607dfc7475_3c4a9a530f_TrackInfoListener implements TrackInfoListener {
	final Audioplayer_1577707766_607dfc7475_3c4a9a530f outer;
	final AudioItem item;
	Audioplayer_1577707766_607dfc7475_3c4a9a530f_TrackInfoListener(Audioplayer_1577707766_607dfc7475_3c4a9a530f outerP, AudioItem itemP) {
		outer = outerP;
		item = itemP;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(Audioplayer_1577707766_607dfc7475_3c4a9a530f.DIALOG_GET_TRACK_INFO);
		Audioplayer_1577707766_607dfc7475_3c4a9a530f.clearTrackInfoTask(outer);
		
		outer.trackInfoTitle = item.title;

		// is the remote match valid?
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		// no remote match present -> unknown values
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Shoutcast text is cleared on both paths, so stale stream metadata never appears here.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audioplayer_1577707766_607dfc7475_3c4a9a530f.resetTrackInfoScroll(outer);
		// The flag is set before clearTrackInfoItem and showDialog run.
		outer.showingTrackInfo = true;
		Audioplayer_1577707766_607dfc7475_3c4a9a530f.clearTrackInfoItem(outer);
		outer.showDialog(Audioplayer_1577707766_607dfc7475_3c4a9a530f.DIALOG_TRACK_DETAILS);
	}
}
