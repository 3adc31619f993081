/*
 * Reads a separator-delimited word table from an asset, a file or a stream. A load call reads the
 * first non-comment line as column names and keeps the reader open. Each advance then reads the
 * next data row into one reused field list, which getFields exposes. indexOfIgnoreCase maps a
 * column name to its position in that list. clear closes the reader and empties both lists, and
 * every load starts by calling it.
 */
package com.brivonor.jvocab.romaji;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class WordList {
    private final List<String> columns = new ArrayList<String>();
    private final List<String> fields = new ArrayList<String>();
    private final char separator;
    /**
     * Set by a successful load and nulled by clear(). While it is null, advance() returns false.
     */
    private BufferedReader reader;

    public WordList(final char sep) {
        this.separator = sep == 0 ? ';' : sep;
    }

    /**
     * Returns the position to use in the list from getFields. It returns -1 when no column matches
     * or target is null.
     */
    public int indexOfIgnoreCase(final String target) {
        if (target == null) {
            return -1;
        }
        for (int i = 0; i < this.columns.size(); i++) {
            final String s = this.columns.get(i);
            if (s != null && target.equalsIgnoreCase(s)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Every load method calls this first, so loading again closes the previous input.
     */
    public void clear() {
        try {
            if (this.reader != null) {
                this.reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.reader = null;
        this.columns.clear();
        this.fields.clear();
    }

    public boolean loadAsset(final Context context, final String assetPath, final String charset) {
        this.clear();
        if (context == null || assetPath == null) {
            return false;
        }
        final AssetManager assets = context.getAssets();
        if (assets == null) {
            return false;
        }
        try {
            return this.load(assets.open(assetPath), charset);
        } catch (IOException ignored) {
            return false;
        }
    }

    public boolean load(final InputStream stream, final String charset) {
        this.clear();
        if (stream == null) {
            return false;
        }
        try {
            // A charset name the platform does not support throws before reader is set. The catch
            // below handles that case by closing stream itself.
            this.reader = new BufferedReader(new InputStreamReader(stream, charset == null ? "UTF-8" : charset));
            // The first non-comment line holds the column names.
            while (true) {
                String line = this.reader.readLine();
                if (line == null) {
                    break;
                }
                // A UTF-8 byte-order mark decodes to U+FEFF at the start of the first line. It is
                // removed so the first column name matches.
                if (line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                // splitInto always yields at least one field for a line, so the first non-comment
                // line, even a blank one, becomes the header. With no such line, load still
                // returns true with no columns. Until the first advance, fields still holds the
                // header names.
                if (!line.startsWith("#") && Strings.splitInto(line, this.separator, this.fields) != null) {
                    this.columns.addAll(this.fields);
                    if (this.columns.size() != 0) {
                        break;
                    }
                    continue;
                }
            }
            return true;
        } catch (FileNotFoundException ignored) {
            return false;
        } catch (IOException ignored) {
            // Without a reader, clear() can't close the stream.
            if (this.reader == null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    }

    public boolean loadFile(final String filePath, final String charset) {
        this.clear();
        if (filePath == null) {
            return false;
        }
        try {
            // A missing file makes the constructor throw FileNotFoundException. It is caught as an
            // IOException and the method returns false.
            return this.load(new FileInputStream(filePath), charset);
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Skips blank and '#' lines and returns true with fields holding the next row. At end of input
     * or on a read error it returns false with fields empty. The reader stays open until clear()
     * or another load.
     */
    public boolean advance() {
        this.fields.clear();
        if (this.reader != null) {
            String line;
            try {
                do {
                    line = this.reader.readLine();
                } while (line != null && (line.equals("") || line.startsWith("#") || Strings.splitInto(line, this.separator, this.fields) == null || this.fields.size() == 0));
            } catch (IOException ignored) {
                return false;
            }
            return this.fields.size() != 0;
        }
        return false;
    }

    public List<String> getFields() {
        // Returns the live list, which each advance clears and refills, so copy it to keep a row.
        return this.fields;
    }
}
