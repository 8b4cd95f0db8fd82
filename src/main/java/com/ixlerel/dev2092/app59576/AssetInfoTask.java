/*
 * Reads the tags of one bundled track: doInBackground points a MediaMetadataRetriever at the
 * descriptor's byte range and passes it to MetadataTask.readTags, then hands it to
 * MetadataTask.release, and onPostExecute gives the result to the listener.
 */
package com.ixlerel.dev2092.app59576;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the assets. Executed with the asset's open descriptor,
 * which it closes.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length bound the read, since the descriptor's file may hold more than
            // this one asset.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return MetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A source the retriever rejects ends as a null result for the listener.
            return null;
        } finally {
            MetadataTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // already read
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
