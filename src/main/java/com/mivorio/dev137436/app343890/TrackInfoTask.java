package com.mivorio.dev137436.app343890;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's info in the background and hands it to a callback on the main thread. A
 * cancelled task does not call back.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {

    interface Callback {
        void onTrackInfo(StreamInfo info);
    }

    private final Callback callback;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        callback.onTrackInfo(info);
    }

    /**
     * Song title "Title - Artist" (or whichever is present) and bitrate in kbps from a retriever
     * with its data source set. No title and no artist gives StreamInfo.empty().
     */
    protected static StreamInfo fromMetadata(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        boolean hasTitle = title != null && title.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        if (!hasTitle && !hasArtist) {
            return StreamInfo.empty();
        }
        String songTitle = hasTitle && hasArtist ? title + " - " + artist : hasTitle ? title : artist;
        int bitrate = 0;
        String bitrateText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrateText != null) {
            try {
                bitrate = Integer.parseInt(bitrateText) / 1000;
            } catch (NumberFormatException e) {
                bitrate = 0;
            }
        }
        return new StreamInfo(0, 0, 0, 0, 0, bitrate, songTitle);
    }
}
