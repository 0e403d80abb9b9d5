/*
 * Reads the asset kfmt.dat once, at construction, and indexes every line under the text before its
 * first colon. If opening or reading fails, entries is left null.
 */
package com.cm.base.infoc.base;

import android.content.Context;
import android.text.TextUtils;

import com.cm.base.infoc.model.KfmtEntry;
import com.cm.base.infoc.utils.KeyValueStore;
import com.cm.base.infoc.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 从assets加载kfmt.dat
 */
public final class KfmtLoader {

    KeyValueStore<String, KfmtEntry> entries;

    //读取kfmt操作
    public KfmtLoader(Context context) {
        InputStream stream = null;
        BufferedReader reader = null;
        try {
            stream = context.getAssets().open("kfmt.dat");
            reader = new BufferedReader(new InputStreamReader(stream));
            parseLines(reader);
        } catch (IOException ioe) {
            // A failure part-way through reading also discards the entries already parsed, so
            // callers must handle null.
            entries = null;
        } finally {
            // A failure to close is only logged and does not change entries.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ioe) {
                Logger.log(ioe);
            }
        }
    }

    private void parseLines(BufferedReader bufferedReader)
            throws IOException {
        entries = new KeyValueStore<String, KfmtEntry>();
        String content;
        while ((content = bufferedReader.readLine()) != null) {
            if (!TextUtils.isEmpty(content) && content.contains(":")) {
                // The key ends at the first colon: for "a:b:c" the key is "a", and the whole line
                // is stored as entry.line.
                String key = content.substring(0, content.indexOf(":"));
                KfmtEntry entry = new KfmtEntry();
                entry.key = key;
                entry.line = content;
                entries.put(key, entry);
            } else {
                // Empty lines and lines without a colon are skipped with a warning only.
                Logger.warn("kfmt.dat 文件可能被篡改，请检查");
            }
        }
    }
}
