/*
 * Receives a TrackInfo for one AudioItem and fills the activity's info fields, adding artist,
 * album and year, then opens dialog 2.
 */
package com.ixlerel.dev2092.app59576;

final class Audioplayer_1577708685_e130cd6031_30d1a689dd_TrackInfoListener
implements TrackInfoListener {
    final AudioItem item;
    final Audioplayer_1577708685_e130cd6031_30d1a689dd activity;

    Audioplayer_1577708685_e130cd6031_30d1a689dd_TrackInfoListener(Audioplayer_1577708685_e130cd6031_30d1a689dd activity,
            AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1577708685_e130cd6031_30d1a689dd.clearTrackInfoTask(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null TrackInfo falls back to empty strings, giving the same fields as
        // ShowBasicTrackInfo.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        // infoShoutcast is emptied on both branches.
        this.activity.infoShoutcast = "";
        this.activity.infoLocation = this.item.uri;
        Audioplayer_1577708685_e130cd6031_30d1a689dd.resetTrackInfoScroll(this.activity);
        this.activity.infoReady = true;
        // Here the item is cleared after infoReady is set, not before the fields as in
        // ShowBasicTrackInfo.
        Audioplayer_1577708685_e130cd6031_30d1a689dd.clearTrackInfoItem(this.activity);
        this.activity.showDialog(2);
    }
}
