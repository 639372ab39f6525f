/*
 * Runs on the AsyncTask background thread and returns the info that TrackInfoTask hands to its
 * callback.
 */
package com.mivorio.dev137436.app343890;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote track's metadata from its url.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String> {

    RemoteTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header-map overload is the one for network urls; here no extra headers are sent.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return fromMetadata(retriever);
        } catch (RuntimeException e) {
            // A bad url or unreadable stream gives the shared empty info instead of failing the
            // task.
            return StreamInfo.empty();
        } finally {
            try {
                // Release runs on both paths so the native retriever is always freed; its declared
                // IOException is swallowed.
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }
}
