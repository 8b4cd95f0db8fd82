/*
 * Fills the activity's track-info fields from the AudioItem alone, keeping only its title and uri,
 * then opens dialog 2.
 */
package com.ixlerel.dev2092.app59576;

final class Audioplayer_1577708685_e130cd6031_30d1a689dd_ShowBasicTrackInfo
implements Runnable {
    final AudioItem item;
    final Audioplayer_1577708685_e130cd6031_30d1a689dd activity;

    Audioplayer_1577708685_e130cd6031_30d1a689dd_ShowBasicTrackInfo(Audioplayer_1577708685_e130cd6031_30d1a689dd activity,
            AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the activity's task and item are cleared before any field is
        // written.
        this.activity.removeDialog(3);
        Audioplayer_1577708685_e130cd6031_30d1a689dd.clearTrackInfoTask(this.activity);
        Audioplayer_1577708685_e130cd6031_30d1a689dd.clearTrackInfoItem(this.activity);
        this.activity.infoTitle = this.item.title;
        // Fields with no source in the item are set to empty strings, so nothing from an earlier
        // track is left.
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoLocation = this.item.uri;
        Audioplayer_1577708685_e130cd6031_30d1a689dd.resetTrackInfoScroll(this.activity);
        // infoReady turns true only after every field above has been assigned.
        this.activity.infoReady = true;
        this.activity.showDialog(2);
    }
}
