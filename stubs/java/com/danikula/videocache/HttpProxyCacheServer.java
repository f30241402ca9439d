/*
 * Replacement for the video cache library, which no registry here serves. getProxyUrl answers the cached
 * file's path once the video is wholly in the cache folder; until then it answers the URL, to stream as
 * before, and fetches the video into the folder in the background, dropping the least recently used files
 * while the folder holds more than its maximum.
 */
package com.danikula.videocache;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HttpProxyCacheServer {
    private static final String SUFFIX = ".video";
    private final File dir;
    private final long maxSize;
    private final Set<String> fetching = ConcurrentHashMap.newKeySet();

    private HttpProxyCacheServer(File dir, long maxSize) {
        this.dir = dir;
        this.maxSize = maxSize;
    }

    public String getProxyUrl(String url) {
        File file = new File(dir, UUID.nameUUIDFromBytes(url.getBytes()) + SUFFIX);
        if (file.exists()) {
            file.setLastModified(System.currentTimeMillis());
            return file.getAbsolutePath();
        }
        if (fetching.add(url)) new Thread(() -> fetch(url, file)).start();
        return url;
    }

    private void fetch(String url, File file) {
        File part = new File(dir, file.getName() + ".part");
        try (InputStream in = new URL(url).openStream()) {
            dir.mkdirs();
            Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (part.renameTo(file)) trim();
        } catch (Exception e) {
            part.delete();
        } finally {
            fetching.remove(url);
        }
    }

    private synchronized void trim() {
        File[] files = dir.listFiles((d, name) -> name.endsWith(SUFFIX));
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long size = 0;
        for (File f : files) size += f.length();
        for (int i = 0; size > maxSize && i < files.length; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }

    public static class Builder {
        private File dir;
        private long maxSize = 512 * 1024 * 1024;

        public Builder(Context context) {
            dir = new File(context.getCacheDir(), "video-cache");
        }

        public Builder cacheDirectory(File directory) {
            dir = directory;
            return this;
        }

        public Builder maxCacheSize(long bytes) {
            maxSize = bytes;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(dir, maxSize);
        }
    }
}
