/*
 * Stand-in for the file helpers of the AndroidVideoCache library (as the app calls them), written
 * from the app's calls. It names the cache file of a URL and moves a local file into the cache.
 */
package com.danikula.videocache.file;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {

    /**
     * The cache file of a URL: {@code <external or internal cache dir>/video-cache/<md5 of url><extension>}.
     */
    public static File getCacheFile(Context ctx, String url) {
        File root = ctx.getExternalCacheDir();
        File dir = new File(root != null ? root : ctx.getCacheDir(), "video-cache");
        dir.mkdirs();
        String path = Uri.parse(url).getPath();
        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return new File(dir, md5(url) + (dot < 0 ? "" : name.substring(dot)));
    }

    /**
     * Moves a local file into the cache under the URL's cache name, so the URL is then served from it.
     */
    public static void moveFile(File src, String url, Context ctx) throws IOException {
        File target = getCacheFile(ctx, url);
        if (src.renameTo(target)) {
            return;
        }
        File temp = new File(target.getPath() + ".download");
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        if (!temp.renameTo(target)) {
            throw new IOException("cannot rename " + temp + " to " + target);
        }
        src.delete();
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
