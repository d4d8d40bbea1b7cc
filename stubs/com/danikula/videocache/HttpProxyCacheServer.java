/*
 * Stand-in for the AndroidVideoCache library's HttpProxyCacheServer, written from the app's calls.
 * It serves no local proxy: a URL whose file is complete in the cache is answered with that file's
 * URI; any other URL is answered as it is while a background thread downloads it into the cache
 * and reports the percentage to the listeners registered for it.
 */
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.danikula.videocache.file.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpProxyCacheServer {
    private final long maxCacheSize;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, List<CacheListener>> listeners = new HashMap<String, List<CacheListener>>();
    private final Set<String> downloading = new HashSet<String>();

    private HttpProxyCacheServer(long maxCacheSize) {
        this.maxCacheSize = maxCacheSize;
    }

    /**
     * The library's getProxyUrl takes only the URL and answers an uncached one with the address of
     * its local proxy; this one needs a Context to find the cache file.
     */
    public String getProxyUrl(final String url, Context ctx) {
        final File file = FileUtils.getCacheFile(ctx, url);
        if (file.exists()) {
            return Uri.fromFile(file).toString();
        }
        synchronized (downloading) {
            if (!downloading.add(url)) {
                return url;
            }
        }
        // The whole file is fetched at once on a plain thread, whereas the library downloads only
        // as a player reads through its proxy.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(url, file);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    synchronized (downloading) {
                        downloading.remove(url);
                    }
                }
            }
        }).start();
        return url;
    }

    private void download(String url, File file) throws IOException {
        File temp = new File(file.getPath() + ".download");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            long length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                int reported = -1;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = length > 0 ? (int) (done * 100 / length) : 0;
                    if (percent > reported && percent < 100) {
                        reported = percent;
                        notifyListeners(temp, url, percent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("cannot rename " + temp + " to " + file);
        }
        trim(file);
        notifyListeners(file, url, 100);
    }

    /**
     * Deletes the oldest complete files of the cache folder, all but the given one, while the folder
     * holds more than maxCacheSize bytes.
     */
    private void trim(File keep) {
        File[] files = keep.getParentFile().listFiles();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        for (File f : files) {
            if (total > maxCacheSize && !f.equals(keep) && !f.getName().endsWith(".download")) {
                total -= f.length();
                f.delete();
            }
        }
    }

    private void notifyListeners(final File file, final String url, final int percent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<CacheListener> list = listeners.get(url);
                if (list != null) {
                    for (CacheListener listener : new ArrayList<CacheListener>(list)) {
                        listener.onCacheAvailable(file, url, percent);
                    }
                }
            }
        });
    }

    public void registerCacheListener(CacheListener listener, String url) {
        List<CacheListener> list = listeners.get(url);
        if (list == null) {
            listeners.put(url, list = new ArrayList<CacheListener>());
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void unregisterCacheListener(CacheListener listener) {
        for (List<CacheListener> list : listeners.values()) {
            list.remove(listener);
        }
    }

    public static final class Builder {
        private long maxCacheSize = 512 * 1024 * 1024;

        /**
         * The context is ignored here; the library's builder takes its default cache folder from
         * it, while this stub finds the folder per call through FileUtils.getCacheFile.
         */
        public Builder(Context context) {
        }

        public Builder maxCacheSize(long maxCacheSize) {
            this.maxCacheSize = maxCacheSize;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(maxCacheSize);
        }
    }
}
