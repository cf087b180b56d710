/*
 * Holds string key/value settings in insertion order and reads or writes them as text lines. load
 * replaces the entries from a stream and picks up a header line and a time line; save writes the
 * header, the current time, then each entry as key=value.
 */
package com.telvetia.ds.common.tool;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ConfigReader {
    private final Map<String, String> entries;
    private String header;
    private String timeStamp;

    public ConfigReader(String header) {
        this.header = header;
        this.entries = new LinkedHashMap<>();
    }

    public void put(String key, String value) {
        this.entries.put(key, value);
    }

    public String get(String key) {
        return this.entries.get(key);
    }

    /**
     * Returns the live map, so changes made through it alter this reader.
     */
    public Map<String, String> getEntries() {
        return this.entries;
    }

    public void load(InputStream in) throws Exception {
        // A null stream leaves the current entries untouched.
        if (in == null){
            return;
        }
        this.entries.clear();
        Iterator<String> lineIterator = TextStreams.readLines(in).iterator();

        while(lineIterator.hasNext()) {
            String line = lineIterator.next();
            if (!StringUtils.isBlank(line)) {
                if (line.startsWith("#Time")) {
                    this.timeStamp = line.replace("#Time ", "");
                } else if (line.startsWith("#")) {
                    // Any other comment line becomes the header with every '#' removed; a later
                    // one overwrites an earlier one.
                    this.header = line.replace("#", "");
                } else {
                    // The split stops at the first '=', so "a=b=c" gives key "a" and value "b=c";
                    // a line without '=' is stored with a null value.
                    String[] kv = line.split("=", 2);
                    this.entries.put(kv[0], kv.length > 1 ? kv[1] : null);
                }
            }
        }

    }

    public void save(OutputStream out) throws Exception {
        if (out == null){
            return;
        }
        BufferedWriter w = new BufferedWriter(new OutputStreamWriter(out));
        w.write("#" + this.header);
        w.newLine();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        w.write("#Time " + format.format(new Date()));
        w.newLine();
        Iterator<Map.Entry<String, String>> entryIterator = this.entries.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<String, String> entry = entryIterator.next();
            w.write(entry.getKey() + "=" + entry.getValue());
            w.newLine();
        }

        // The writer is flushed but not closed, so the caller keeps ownership of the stream.
        w.flush();
    }
}
