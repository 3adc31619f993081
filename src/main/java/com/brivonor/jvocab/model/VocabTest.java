/*
 * Describes one vocabulary test with its progress totals, and builds such descriptions from three
 * sources: an XML index in app resources, XML index files in a folder on external storage, and the
 * comment header of CSV files in that folder. Every parser upper-cases the id and turns each run
 * of non-alphanumeric characters into "_", using the vocab file name when no id is given. load
 * fills the sections through WordGroup and builds maps from question codes and answer codes to
 * pairs, which unload drops again. recount and resetProgress rebuild the totals from the loaded
 * sections, and percentLearned, isComplete and getAverageTime read those totals.
 */
package com.brivonor.jvocab.model;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Environment;

import com.brivonor.jvocab.romaji.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A vocabulary test, described either by an entry of an XML index file or by
 * the header lines of a CSV file.
 */
public class VocabTest {
    private String id;
    private String name;
    private String path;
    private String description;
    /**
     * Keeps the char default of zero when no separator is given, and is passed on unchanged to
     * WordGroup when sections are loaded.
     */
    private char separator;
    private int version;
    private boolean fromResource;

    private int totalCount;
    private int learnedCount;
    private int wrongCount;
    /**
     * Set by recount as capped levels plus wrong counts (both with the true flag), and used as the
     * divisor in getAverageTime.
     */
    private int totalWeight;
    private int totalTime;

    private List<WordGroup> sections;

    /**
     * Filled by load from every non-null pair; when two pairs share a code, the later one replaces
     * the earlier.
     */
    private Map<Long, WordPair> byQuestionCode;
    private Map<Long, WordPair> byAnswerCode;

    /**
     * Returns null without a context or resources; tests from here are marked fromResource and
     * keep their path attribute as given, because no base path is passed.
     */
    public static List<VocabTest> loadFromResource(Context context, int id) {
        List<VocabTest> result = null;
        if (context != null) {
            Resources res = context.getResources();
            if (res != null) {
                XmlResourceParser src = res.getXml(id);
                result = parseTests(src, null, true);
                src.close();
            }
        }
        return result;
    }

    /**
     * Any failure to open, read or parse the index yields null instead of an exception; vocab
     * paths inside the index are resolved against resourcePath.
     */
    public static List<VocabTest> loadFromFile(String resourcePath, String testIndex) {
        List<VocabTest> result = null;
        if (testIndex != null) {
            try {
                BufferedReader src = new BufferedReader(new FileReader(
                        testIndex));
                XmlPullParserFactory fac = XmlPullParserFactory.newInstance();
                XmlPullParser parser = fac.newPullParser();
                parser.setInput(src);
                result = parseTests(parser, resourcePath, false);
                src.close();
            } catch (FileNotFoundException e) {
                result = null;
            } catch (IOException e) {
                result = null;
            } catch (XmlPullParserException e) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Only test elements at depth 2 are read, and only after a top-level tests start tag has been
     * seen; entries lacking a non-empty name or path are dropped. Any parse or read error discards
     * the whole list and returns null.
     */
    public static List<VocabTest> parseTests(XmlPullParser parser, String resourcePath, boolean fromResource) {
        // process all the tests in the file, until the end of the document
        List<VocabTest> tests;
        VocabTest tmp;
        boolean readTests = false;
        int eventType;
        String name, vocab, id, description, separator, version;
        if (parser == null)
            return null;
        try {
            tests = new ArrayList<VocabTest>();
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && parser.getDepth() == 1 && "tests".equalsIgnoreCase(parser.getName())) {
                    readTests = true;
                } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == 1 && "tests".equalsIgnoreCase(parser.getName())) {
                    readTests = true;
                } else if (eventType == XmlPullParser.START_TAG && readTests && parser.getDepth() == 2 && "test".equalsIgnoreCase(parser.getName())) {
                    name = parser.getAttributeValue(null, "name");
                    id = parser.getAttributeValue(null, "id");
                    description = parser.getAttributeValue(null, "description");
                    vocab = parser.getAttributeValue(null, "path");
                    separator = parser.getAttributeValue(null, "separator");
                    version = parser.getAttributeValue(null, "version");
                    if (name != null && !name.equals("") && vocab != null && !vocab.equals("")) {
                        tmp = new VocabTest();
                        tmp.setName(name);
                        // Example: the id "my-test 1" becomes "MY-TEST 1" and then "MY_TEST_1";
                        // without an id, a path "lists/n5.csv" gives the file name "n5.csv" and
                        // the id "N5_CSV".
                        if (id != null && !id.equals(""))
                            tmp.setId(id.toUpperCase().replaceAll("[^A-Za-z0-9]+", "_"));
                        else
                            tmp.setId(new File(vocab).getName()
                                    .toUpperCase().replaceAll("[^A-Za-z0-9]+", "_"));
                        tmp.setDescription(description);
                        tmp.setFromResource(fromResource);
                        // A base path makes the vocab path relative to the index's folder; without
                        // one the attribute is used as a resource path.
                        if (resourcePath != null)
                            tmp.setPath(resourcePath + "/" + vocab);
                        else
                            tmp.setPath(vocab);
                        // Only the first character of the separator attribute is kept.
                        if (separator != null && separator.length() > 0)
                            tmp.setSeparator(separator.charAt(0));
                        tmp.setVersion(Strings.parseIntOrZero(version));
                        tests.add(tmp);
                    }
                }
                eventType = parser.next();
            }
            return tests;
        } catch (XmlPullParserException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads only the leading block of lines that start with "#", skipping blank lines; the first
     * other line ends the header, so the word data itself is never parsed here. After "#" the text
     * is trimmed and tried against the keys name, id, description, separator and version in that
     * order, and a later line with the same key overrides an earlier one. Returns null on I/O
     * failure or when no non-empty name was found.
     */
    public static VocabTest loadFromCsv(String testIndex) {
        BufferedReader src;
        String line;
        String tmp;
        String id = null;
        String name = null;
        String description = null;
        String separator = null;
        String version = null;
        VocabTest result = null;
        if (testIndex != null) {
            try {
                src = new BufferedReader(new InputStreamReader(new FileInputStream(testIndex), "UTF-8"),
                        1024);
                while ((line = src.readLine()) != null) {
                    if (line.equals(""))
                        continue;
                    // InputStreamReader keeps a UTF-8 byte order mark as a character, so without
                    // removing it the first line would not start with "#" and the header would end
                    // at once.
                    if (line.startsWith("\uFEFF")) {
                        line = line.substring(1);
                    }
                    // the header ends with the first line that is not a comment
                    if (!line.startsWith("#"))
                        break;
                    line = line.substring("#".length()).trim();
                    tmp = Strings.stripPrefix(line, "name");
                    if (tmp != null) {
                        name = tmp;
                        continue;
                    }
                    tmp = Strings.stripPrefix(line, "id");
                    if (tmp != null) {
                        id = tmp;
                        continue;
                    }
                    tmp = Strings.stripPrefix(line, "description");
                    if (tmp != null) {
                        description = tmp;
                        continue;
                    }
                    tmp = Strings.stripPrefix(line, "separator");
                    if (tmp != null) {
                        separator = tmp;
                        continue;
                    }
                    tmp = Strings.stripPrefix(line, "version");
                    if (tmp != null) {
                        version = tmp;
                    }
                }
                src.close();
                if (name != null && !name.equals("")) {
                    result = new VocabTest();
                    result.setName(name);
                    if (id != null && !id.equals(""))
                        result.setId(id.toUpperCase().replaceAll("[^A-Za-z0-9]+", "_"));
                    else
                        result.setId(new File(testIndex).getName()
                                .toUpperCase().replaceAll("[^A-Za-z0-9]+", "_"));
                    // A missing description becomes an empty string here, while the XML path keeps
                    // it null.
                    result.setDescription(description == null ? "" : description);
                    result.setPath(testIndex);
                    if (separator != null && separator.length() > 0)
                        result.setSeparator(separator.charAt(0));
                    result.setVersion(Strings.parseIntOrZero(version));
                }
            } catch (FileNotFoundException e) {
                result = null;
            } catch (IOException e) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Lists only the top level of the named folder under the external storage root and returns
     * null when the folder is missing or holds no .xml or .csv files. An XML index may describe
     * many tests with paths relative to that folder, while each CSV file is one test. Every id
     * gets the prefix "sdcard_", and when ids collide after upper-casing, the first one met in the
     * listing is kept and later ones are dropped.
     */
    public static List<VocabTest> loadFromStorage(String jvocab) {
        List<VocabTest> result = null;
        List<VocabTest> fromFile;
        String[] files;
        String path;
        TreeSet<String> ids;
        VocabTest tmp;
        if (jvocab == null)
            return result;

        File sdcard = Environment.getExternalStorageDirectory();
        if (sdcard == null)
            return result;

        path = sdcard.getAbsolutePath();
        if (path == null)
            return result;

        // path is reassigned here to the folder itself, which then serves as the base for each
        // file and for paths inside XML indexes.
        sdcard = new File(path = path + "/" + jvocab);
        if (!sdcard.exists())
            return result;

        files = sdcard.list(new XmlOrCsvFilter());
        if (files == null || files.length < 1)
            return result;

        result = new ArrayList<VocabTest>();
        ids = new TreeSet<String>();

        for (String s : files) {
            if (s.endsWith(".xml")) {
                fromFile = loadFromFile(path, path + "/" + s);
                if (fromFile == null)
                    continue;
                for (VocabTest indexed : fromFile) {
                    if (indexed == null || indexed.getId() == null || indexed.getId().equals(""))
                        continue;
                    indexed.setId("sdcard_" + indexed.getId());
                    if (!ids.contains(indexed.getId().toUpperCase())) {
                        result.add(indexed);
                        ids.add(indexed.getId().toUpperCase());
                    }
                }
            } else if (s.endsWith(".csv")) {
                tmp = loadFromCsv(path + "/" + s);
                if (tmp == null || tmp.getId() == null || tmp.getId().equals(""))
                    continue;
                tmp.setId("sdcard_" + tmp.getId());
                if (!ids.contains(tmp.getId().toUpperCase())) {
                    result.add(tmp);
                    ids.add(tmp.getId().toUpperCase());
                }
            }
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public void setSeparator(char separator) {
        this.separator = separator;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFromResource(boolean fromResource) {
        this.fromResource = fromResource;
    }

    /**
     * Resource tests are read through the context and others from the file path; a null section
     * list means failure and leaves the lookup maps as they were.
     */
    public boolean load(Context context) {
        if (fromResource) {
            sections = WordGroup.loadFromContext(context, path, separator, version);
        } else {
            sections = WordGroup.loadFromFile(path, separator, version);
        }
        if (sections == null) {
            return false;
        }

        // populate search maps
        byQuestionCode = new HashMap<Long, WordPair>(12 * sections.size());
        byAnswerCode = new HashMap<Long, WordPair>(12 * sections.size());

        for (WordGroup group : sections) {
            if (group == null)
                continue;
            for (WordPair pair : group.getPairs()) {
                if (pair == null)
                    continue;
                byQuestionCode.put(pair.getQuestionCode(), pair);
                byAnswerCode.put(pair.getAnswerCode(), pair);
            }
        }
        return true;
    }

    /**
     * A linear search comparing each group's getIndex with the argument; it returns null when the
     * test isn't loaded or nothing matches.
     */
    public WordGroup findSection(int sequence) {
        if (sections == null)
            return null;
        for (WordGroup group : sections) {
            if (group == null)
                continue;
            if (group.getIndex() == sequence)
                return group;
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<WordGroup> getSections() {
        return sections;
    }


    public void setLearnedCount(int learnedCount) {
        this.learnedCount = learnedCount;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getLearnedCount() {
        return learnedCount;
    }

    public void setWrongCount(int wrongCount) {
        this.wrongCount = wrongCount;
    }

    public int getWrongCount() {
        return wrongCount;
    }

    public void setTotalWeight(int totalWeight) {
        this.totalWeight = totalWeight;
    }

    public int getTotalWeight() {
        return totalWeight;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public int getTotalTime() {
        return totalTime;
    }

    /**
     * For example, 50 pairs with 3 repeats give 150.
     */
    public int scaleTotal(int repeats) {
        return totalCount * repeats;
    }

    /**
     * Integer division, so the result is truncated: for example, a time of 9000 with a weight of 4
     * gives 2250, and a weight of 0 gives 0.
     */
    public int getAverageTime() {
        return getTotalWeight() != 0 ? totalTime / getTotalWeight() : 0;
    }

    /**
     * Example: 50 pairs with 3 repeats give a total of 150, so 75 learned gives 50.0; a total
     * below 1 gives 0.0 rather than dividing by zero.
     */
    public double percentLearned(int repeats) {
        int total = scaleTotal(repeats);
        return total < 1 ? 0.0 : 100.0 * learnedCount / total;
    }

    public Map<Long, WordPair> getByQuestionCode() {
        return byQuestionCode;
    }

    /**
     * Needs an exact match, and a total of zero never counts as complete.
     */
    public boolean isComplete(int repeats) {
        int total = scaleTotal(repeats);
        return total >= 1 && learnedCount == total;
    }

    public Map<Long, WordPair> getByAnswerCode() {
        return byAnswerCode;
    }

    /**
     * Totals are zeroed first so repeated calls don't add up; learnedCount uses sumCappedLevels
     * with false, while totalWeight uses both sums with true.
     */
    public void recount(int repeats) {
        if (sections == null) {
            return;
        }
        totalCount = 0;
        learnedCount = 0;
        wrongCount = 0;
        totalWeight = 0;
        totalTime = 0;

        for (WordGroup group : sections) {
            totalCount += group.countPairs(true);
            learnedCount += group.sumCappedLevels(false, repeats);
            wrongCount += group.sumWrongCounts(false);
            totalWeight += group.sumCappedLevels(true, repeats)
                    + group.sumWrongCounts(true);
            totalTime += group.sumTimes();
        }
    }

    /**
     * Stops at the first group that reports a changed pair; an unloaded test reports false.
     */
    public boolean hasChangedSection() {
        if (sections == null)
            return false;

        for (WordGroup group : sections) {
            if (group == null)
                continue;
            if (group.hasChangedPair())
                return true;
        }
        return false;
    }

    /**
     * Clears each group's progress but refills only totalCount, so the other totals stay zero
     * until the next recount.
     */
    public void resetProgress() {
        if (sections == null)
            return;
        totalCount = 0;
        learnedCount = 0;
        wrongCount = 0;
        totalWeight = 0;
        totalTime = 0;

        for (WordGroup group : sections) {
            if (group == null)
                continue;
            group.resetProgress();
            totalCount += group.countPairs(true);
        }
    }

    /**
     * Drops only the loaded data; name, id and path stay, so load can be called again later.
     */
    public void unload() {
        sections = null;
        byQuestionCode = null;
        byAnswerCode = null;
    }
}
