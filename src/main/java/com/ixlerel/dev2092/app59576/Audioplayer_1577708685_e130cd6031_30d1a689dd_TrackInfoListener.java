package com.ixlerel.dev2092.app59576;

final class Audioplayer_1577708685_e130cd6031_30d1a689dd_TrackInfoListener
implements TrackInfoListener {
    final /* synthetic */ AudioItem val$a;
    final /* synthetic */ Audioplayer_1577708685_e130cd6031_30d1a689dd this$0;

    Audioplayer_1577708685_e130cd6031_30d1a689dd_TrackInfoListener(Audioplayer_1577708685_e130cd6031_30d1a689dd audioplayer_1577708685_e130cd6031_30d1a689dd,
            AudioItem audioItem) {
        this.this$0 = audioplayer_1577708685_e130cd6031_30d1a689dd;
        this.val$a = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before the info dialog is shown.
        this.this$0.removeDialog(3);
        Audioplayer_1577708685_e130cd6031_30d1a689dd.clearTrackInfoTask(this.this$0);
        // Title and location always come from the item; a null track info blanks out the other
        // fields.
        this.this$0.infoTitle = this.val$a.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoDetails = trackInfo.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoDetails = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.val$a.uri;
        Audioplayer_1577708685_e130cd6031_30d1a689dd.resetTrackInfoScroll(this.this$0);
        // infoReady is set before showDialog(2) so the dialog is built with the new fields.
        this.this$0.infoReady = true;
        Audioplayer_1577708685_e130cd6031_30d1a689dd.clearTrackInfoItem(this.this$0);
        this.this$0.showDialog(2);
    }
}
