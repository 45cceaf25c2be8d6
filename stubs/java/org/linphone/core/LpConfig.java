// Stand-in for the native VoIP/crypto core's Java API (org.linphone.core), written from this
// project's call sites. Not the vendor's code.
// Sections of key=value pairs kept in an INI-style file ("[section]" lines, then "key=value"
// lines). Every change is written through to the file at once. There is one LpConfig object per
// file path in the process, so the core and the preferences share it.
package org.linphone.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the file once per absolute path and keeps sections and keys in file order. After every
 * change it rewrites the whole file through a ".tmp" sibling and a rename, so comment lines and
 * blank lines from the original file are dropped. Line breaks inside values are removed or turned
 * into spaces before storing, and a failed read or write is only logged.
 */
public class LpConfig {
    private static final Map<String, LpConfig> sConfigs = new HashMap<>();

    private final File mFile;
    private final LinkedHashMap<String, LinkedHashMap<String, String>> mSections = new LinkedHashMap<>();

    private LpConfig(File file) {
        mFile = file;
        load();
    }

    static LpConfig forFile(String path) {
        File file = new File(path).getAbsoluteFile();
        synchronized (sConfigs) {
            LpConfig config = sConfigs.get(file.getPath());
            if (config == null) {
                config = new LpConfig(file);
                sConfigs.put(file.getPath(), config);
            }
            return config;
        }
    }

    public synchronized String getString(String section, String key, String defaultValue) {
        Map<String, String> entries = mSections.get(section);
        String value = entries == null ? null : entries.get(key);
        return value == null ? defaultValue : value;
    }

    /** A null value removes the key. */
    public synchronized void setString(String section, String key, String value) {
        LinkedHashMap<String, String> entries = mSections.get(section);
        if (value == null) {
            if (entries == null || entries.remove(key) == null) {
                return;
            }
        } else {
            if (entries == null) {
                entries = new LinkedHashMap<>();
                mSections.put(section, entries);
            }
            entries.put(key, value.replace("\r", "").replace("\n", " "));
        }
        save();
    }

    public boolean getBool(String section, String key, boolean defaultValue) {
        String value = getString(section, key, null);
        if (value == null) {
            return defaultValue;
        }
        return value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
    }

    public void setBool(String section, String key, boolean value) {
        setString(section, key, value ? "1" : "0");
    }

    public int getInt(String section, String key, int defaultValue) {
        String value = getString(section, key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setInt(String section, String key, int value) {
        setString(section, key, String.valueOf(value));
    }

    synchronized boolean hasSection(String section) {
        return mSections.containsKey(section);
    }

    synchronized void removeSection(String section) {
        if (mSections.remove(section) != null) {
            save();
        }
    }

    synchronized List<String> getSectionNames() {
        return new ArrayList<>(mSections.keySet());
    }

    private void load() {
        if (!mFile.exists()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(mFile), StandardCharsets.UTF_8))) {
            LinkedHashMap<String, String> entries = null;
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                    String name = trimmed.substring(1, trimmed.length() - 1).trim();
                    entries = mSections.get(name);
                    if (entries == null) {
                        entries = new LinkedHashMap<>();
                        mSections.put(name, entries);
                    }
                } else if (entries != null && trimmed.indexOf('=') > 0) {
                    int eq = trimmed.indexOf('=');
                    entries.put(trimmed.substring(0, eq).trim(), trimmed.substring(eq + 1));
                }
            }
        } catch (IOException e) {
            android.util.Log.e("LpConfig", "Cannot read " + mFile + ": " + e);
        }
    }

    private void save() {
        File parent = mFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        File tmp = new File(mFile.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, LinkedHashMap<String, String>> section : mSections.entrySet()) {
                writer.write("[" + section.getKey() + "]\n");
                for (Map.Entry<String, String> entry : section.getValue().entrySet()) {
                    writer.write(entry.getKey() + "=" + entry.getValue() + "\n");
                }
                writer.write("\n");
            }
        } catch (IOException e) {
            android.util.Log.e("LpConfig", "Cannot write " + mFile + ": " + e);
            return;
        }
        if (!tmp.renameTo(mFile)) {
            android.util.Log.e("LpConfig", "Cannot replace " + mFile);
        }
    }
}
