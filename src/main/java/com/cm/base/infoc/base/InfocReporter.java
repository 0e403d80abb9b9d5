/*
 * Checks each record's table against the kfmt entries and queues it as a "table:data" line. A
 * background consumer appends each line to infoc.cache in the app's files dir. uploadCache sends
 * the whole file as one POST and truncates it only on HTTP 200. Both file paths lock on the class
 * object, so an append never interleaves with a read or a truncate, even across reporters built
 * after release.
 */
package com.cm.base.infoc.base;

import android.content.Context;

import com.cm.base.infoc.callback.UploadCallback;
import com.cm.base.infoc.model.KfmtEntry;
import com.cm.base.infoc.utils.KeyValueStore;
import com.cm.base.infoc.utils.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 数据经 BackgroundQueue 写入 infoc.cache, 由 uploadCache 上报
 */
final class InfocReporter {

    private final String serverUrl;
    private final KeyValueStore<String, KfmtEntry> entries;
    private final File cacheFile;
    /**
     * Package-visible; the tests clear its firstRun flag.
     */
    final BackgroundQueue<String> queue;

    InfocReporter(Context context, String serverUrl, KeyValueStore<String, KfmtEntry> entries) {
        this.serverUrl = serverUrl;
        this.entries = entries;
        cacheFile = new File(context.getFilesDir(), "infoc.cache");
        BackgroundQueue.QueueConfig<String> config = new BackgroundQueue.QueueConfig<>();
        // Lines reach the file only when the queue runs this consumer, not during report.
        config.consumer = this::appendToCache;
        queue = new BackgroundQueue<>(config);
    }

    void report(String table, String data) {
        // Only the table name is checked, and data passes through unchanged. For example,
        // report("launcher_active", "uptime=5") queues "launcher_active:uptime=5".
        if (entries.get(table) == null) {
            Logger.warn("kfmt.dat 中没有表 " + table + ", 丢弃");
            return;
        }
        queue.enqueue(table + ":" + data);
    }

    private void appendToCache(String line) {
        synchronized (InfocReporter.class) {
            // The file is opened in append mode. An IOException is logged and loses only this
            // line.
            try (OutputStream out = new FileOutputStream(cacheFile, true)) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Logger.log(e);
            }
        }
    }

    // 整个缓存作为一次 POST; 返回 200 才清空
    void uploadCache(UploadCallback callback) {
        synchronized (InfocReporter.class) {
            try {
                if (cacheFile.length() > 0) {
                    // The lock is held through the read and the POST, so appends wait until the
                    // upload ends.
                    byte[] body = new byte[(int) cacheFile.length()];
                    try (DataInputStream in = new DataInputStream(new FileInputStream(cacheFile))) {
                        in.readFully(body);
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                    int code = connection.getResponseCode();
                    connection.disconnect();
                    if (code == HttpURLConnection.HTTP_OK) {
                        // Opening without append and closing truncates the file to length 0. Any
                        // other code keeps every line, so the next upload resends it; a 500 leaves
                        // "launcher_active:uptime=7\n" on disk.
                        new FileOutputStream(cacheFile).close();
                    } else {
                        Logger.warn("上报失败 HTTP " + code);
                    }
                }
            } catch (IOException e) {
                Logger.log(e);
            }
        }
        // Runs on every path, whether the cache is empty, the upload fails or it succeeds, and it
        // runs after the lock is released.
        callback.onComplete();
    }
}
