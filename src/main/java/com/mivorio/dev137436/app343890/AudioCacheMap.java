package com.mivorio.dev137436.app343890;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Maps audio uris to their CacheItem, oldest first. When the map grows past its capacity, the
 * eldest items that are not kept are dropped and their files deleted. AudioCacheService changes
 * its map on the main thread while AudioCacheSaver saves it on a worker thread, so all access to
 * the items is synchronized.
 *
 * A cache file holds, in DataOutputStream encoding: the int item count, then per item the uri
 * (UTF), the status name (UTF), keep (boolean), the file name (UTF) and the progress (int).
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String fromUri, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    public StatusListener statusListener;
    public DeleteCallback deleteCallback;

    public AudioCacheMap() {
        this(AudioCacheService.getCacheCapacity(), null);
    }

    public AudioCacheMap(final int capacity, final DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    // Returns the item for key, adding an empty one if there is none. Callers trim afterwards.
    private CacheItem record(final String key) {
        CacheItem item = items.get(key);
        if(item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    // Drops the eldest items that are not kept until the map fits its capacity.
    private void trim() {
        final Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while(items.size() > capacity && iterator.hasNext()) {
            final Map.Entry<String, CacheItem> entry = iterator.next();
            if(!entry.getValue().keep) {
                iterator.remove();
                final String path = pathOf(entry.getValue().fileName);
                if(path.length() > 0 && new File(path).exists()) {
                    final boolean success = new File(path).delete();
                    if(deleteCallback != null) {
                        deleteCallback.onDeleted(entry.getKey(), path, success);
                    }
                }
            }
        }
    }

    // Copies of the items, in order, for saving or merging without holding the lock.
    private synchronized LinkedHashMap<String, CacheItem> snapshot() {
        final LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<>();
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = new CacheItem();
            item.status = entry.getValue().status;
            item.keep = entry.getValue().keep;
            item.fileName = entry.getValue().fileName;
            item.progress = entry.getValue().progress;
            copy.put(entry.getKey(), item);
        }
        return copy;
    }

    private void notifyStatus(final String key, final CacheItem.Status status) {
        final StatusListener listener = statusListener;
        if(listener != null) {
            listener.setStatus(key, status);
        }
    }

    public synchronized void setProgress(final String key, final int progress) {
        record(key).progress = progress;
        trim();
    }

    public void setProgressStatus(final String key, final int progress, final CacheItem.Status status) {
        synchronized(this) {
            final CacheItem item = record(key);
            item.progress = progress;
            item.status = status;
            trim();
        }
        notifyStatus(key, status);
    }

    public void setStatus(final String key, final CacheItem.Status status) {
        synchronized(this) {
            record(key).status = status;
            trim();
        }
        notifyStatus(key, status);
    }

    public synchronized CacheItem.Status getStatus(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized void setKeep(final String key, final boolean keep) {
        record(key).keep = keep;
        trim();
    }

    public synchronized void setFileName(final String key, final String fileName) {
        record(key).fileName = fileName;
        trim();
    }

    public boolean isCached(final String key) {
        return hasItem(key);
    }

    public synchronized boolean hasItem(final String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Takes either a uri key, giving the full path of its item's file, or a file name as stored
     * in an item: a bare name is resolved in getDirectory() and an absolute path is returned as
     * is. Returns "" when nothing is known.
     */
    public synchronized String getFilePath(final String keyOrFileName) {
        final CacheItem item = items.get(keyOrFileName);
        return pathOf(item != null ? item.fileName : keyOrFileName);
    }

    private String pathOf(final String fileName) {
        if(fileName == null || fileName.length() == 0) {
            return "";
        } else if(new File(fileName).isAbsolute()) {
            return fileName;
        } else if(fileName.indexOf('/') < 0) {
            return new File(getDirectory(), fileName).getPath();
        }
        // a uri without a record
        return "";
    }

    public String getTempPath(final String key) {
        final String path = getFilePath(key);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev137436.app343890/files/audio_cache").getPath();
    }

    /**
     * A bare file name that only this uri gives: a name-based UUID of the uri plus the uri's
     * extension, if it has one.
     */
    public String makeFileName(final String uri) {
        final String name = UUID.nameUUIDFromBytes(uri.getBytes()).toString();
        final String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        if(extension != null && extension.length() > 0) {
            return name + "." + extension.toLowerCase(Locale.US);
        }
        return name;
    }

    /**
     * Copies in the other map's items that this map lacks, that are kept where this map's are
     * not, or that have a file name where this map's have none.
     */
    public void merge(final AudioCacheMap other) {
        final LinkedHashMap<String, CacheItem> theirs = other.snapshot();
        synchronized(this) {
            for(Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                final CacheItem mine = items.get(entry.getKey());
                final CacheItem their = entry.getValue();
                if(mine == null || (their.keep && !mine.keep) ||
                        ((mine.fileName == null || mine.fileName.length() == 0) &&
                                their.fileName != null && their.fileName.length() > 0)) {
                    items.put(entry.getKey(), their);
                }
            }
            trim();
        }
    }

    /**
     * Writes the items to filename in the app's private files directory. The data goes to
     * filename + ".tmp" first and replaces filename only when complete, so a cancelled save
     * leaves the old file as it was.
     */
    public void save(final Context context, final String filename, final CancellationToken token) throws IOException {
        final LinkedHashMap<String, CacheItem> entries = snapshot();
        final String tempName = filename + ".tmp";
        final DataOutputStream output = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(tempName, Context.MODE_PRIVATE)));
        boolean complete = false;
        try {
            output.writeInt(entries.size());
            for(Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                if(token.isCancelled()) {
                    break;
                }
                final CacheItem item = entry.getValue();
                output.writeUTF(entry.getKey());
                output.writeUTF(item.status.name());
                output.writeBoolean(item.keep);
                output.writeUTF(item.fileName != null ? item.fileName : "");
                output.writeInt(item.progress);
            }
            output.close();
            complete = !token.isCancelled();
        } finally {
            if(!complete) {
                try {
                    output.close();
                } catch(IOException e) {
                }
                context.deleteFile(tempName);
            }
        }
        if(complete && !context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to write " + filename);
        }
    }

    /**
     * Adds the items read from filename in the app's private files directory, stopping early when
     * token is cancelled. Throws FileNotFoundException when there is no such file.
     */
    public synchronized void load(final Context context, final String filename, final CancellationToken token) throws IOException {
        final DataInputStream input = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            final int count = input.readInt();
            for(int i = 0; i < count && !token.isCancelled(); i++) {
                final String key = input.readUTF();
                final CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(input.readUTF());
                item.keep = input.readBoolean();
                item.fileName = input.readUTF();
                item.progress = input.readInt();
                items.put(key, item);
            }
            trim();
        } finally {
            input.close();
        }
    }
}
