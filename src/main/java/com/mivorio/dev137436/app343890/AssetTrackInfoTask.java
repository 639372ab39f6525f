/*
 * Reads a bundled asset's metadata on the TrackInfoTask background thread and turns it into a
 * StreamInfo through the base class's fromMetadata.
 */
package com.mivorio.dev137436.app343890;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's metadata. The descriptor is closed when done.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out just this asset's bytes within the descriptor's file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return fromMetadata(retriever);
        } catch (RuntimeException e) {
            // An unreadable source gives an empty StreamInfo instead of an exception.
            return StreamInfo.empty();
        } finally {
            // Release and close are guarded separately, so a failing release still closes the
            // descriptor.
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
