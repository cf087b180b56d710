/*
 * Reads a whole input stream as UTF-8 lines, with the line terminators dropped.
 */
package com.telvetia.ds.common.tool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TextStreams {

    private TextStreams() {
    }

    /**
     * 按 UTF-8 读取所有行，流为 null 时返回空列表
     */
    public static List<String> readLines(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        if (in == null) {
            return lines;
        }
        // The reader is not closed here, so the caller keeps ownership of the stream and must
        // close it.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            lines.add(line);
        }
        return lines;
    }
}
