/*
 * Keeps one shared instance that gathers the known tests from an XML resource and from a folder on
 * external storage, indexes them by id, and owns the progress database, the selected test and that
 * test's study session. Database use is reference counted: acquire opens it only for the first
 * reference and release closes it once the count reaches one or less, so each successful acquire
 * needs a matching release. selectTest ends any earlier session, loads the chosen test's sections
 * and applies stored records to them. getSession then builds a StudySession over those sections,
 * and endSession saves changed stats, unloads the test and drops the session.
 */
package com.brivonor.jvocab.model;

import android.content.Context;

import com.brivonor.jvocab.R;
import com.brivonor.jvocab.database.QuizDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The TestManager is the central application state: it holds the known
 * tests, the selected test and its study session.
 *
 * It's a singleton.
 */
public class TestManager {

    // Singleton instance
    private static TestManager instance = null;

    /**
     * Returns null when no instance exists and the context is null, or when the database can't be
     * opened; each non-null result holds one database reference that close gives back.
     */
    public static TestManager getInstance(Context context) {
        if (instance == null) {
            if (context == null)
                return null;
            instance = new TestManager(context);
        }
        return instance.acquire() ? instance : null;
    }

    /****** INSTANCE ******/

    // Number of open references to the database
    private int openCount = 0;

    // Quiz settings
    private final QuizSettings settings = new QuizSettings();
    private List<VocabTest> tests;
    private HashMap<String, VocabTest> testsById;
    private VocabTest currentTest;
    private StudySession session;
    private QuizDatabase history;

    /**
     * Order matters: the database is created before loadAllTotals, and settings are reloaded first
     * so getRepeats is current; tests sharing an id both stay in the list, but testsById keeps the
     * later one.
     */
    private TestManager(Context context) {
        if (context != null) {
            tests = new ArrayList<VocabTest>(); // Initialize the tests list

            // Load built-in and user tests
            List<VocabTest> toAppend;
            toAppend = VocabTest.loadFromResource(context, R.xml.tests);
            if (toAppend != null) {
                tests.addAll(toAppend);
            }
            toAppend = VocabTest.loadFromStorage(context
                    .getString(R.string.jvocab));
            if (toAppend != null) {
                tests.addAll(toAppend);
            }

            history = new QuizDatabase(context, tests);

            // Cache tests by ID for quick lookup
            if (tests != null) {
                testsById = new HashMap<String, VocabTest>(tests.size());
                for (VocabTest test : tests) {
                    testsById.put(test.getId(), test);
                }
            }
            settings.resetDefaults();
            settings.reload(context);
            loadAllTotals();
        }
    }

    /**
     * Only the first reference opens the database; later calls just raise the count, so a failed
     * open at zero returns false and leaves the count unchanged.
     */
    private boolean acquire() {
        if (openCount == 0) {
            if (history == null || !history.open())
                return false;
        }
        openCount++;
        return true;
    }

    /**
     * Releasing at a count of one or zero closes the database and resets the count to zero, so it
     * never goes negative.
     */
    private void release() {
        if (openCount <= 1) {
            if (history != null) {
                history.close();
            }
            openCount = 0;
        } else {
            openCount--;
        }
    }

    public WordGroup findSection(int which) {
        if (currentTest == null)
            return null;
        return currentTest.findSection(which);
    }

    public VocabTest getTestById(String id) {
        return testsById != null ? testsById.get(id) : null;
    }

    public void close() {
        release();
    }

    /**
     * A null id returns before anything changes, but any other id ends the current session first,
     * so an unknown id leaves no test selected.
     */
    public boolean selectTest(Context context, String id) {
        if (id == null)
            return false;
        endSession();
        if (testsById == null)
            return false;
        boolean available = (currentTest = testsById.get(id)) != null;
        if (available) {
            if (!currentTest.load(context)) {
                currentTest = null;
                return false;
            } else {
                // If the database can't be opened, the test stays selected and true is returned,
                // only without its stored records applied.
                if (acquire()) {
                    if (history != null)
                        history.applyRecords(currentTest, getRepeats());
                    release();
                }
            }
        }
        return available;
    }

    public boolean hasActiveSession(boolean practiceSession) {
        return currentTest != null && (!practiceSession || session != null);
    }

    /**
     * With existingOnly true an existing session is returned, but no new one is created.
     */
    public StudySession getSession(boolean existingOnly) {
        if (currentTest == null)
            return null;
        // The session copies the section list but shares its groups, so levels and counts recorded
        // during practice land on the test's own pairs.
        if (session == null && !existingOnly)
            session = new StudySession(this, currentTest.getSections());
        return session;
    }

    public void loadAllTotals() {
        if (tests == null) {
            return;
        }
        // All totals are read under one reference; when the database can't be opened nothing is
        // loaded and no error is reported.
        if (history == null || !acquire()) {
            return;
        }

        for (VocabTest test : tests) {
            if (test == null) {
                continue;
            }
            history.loadTotals(test, getRepeats());
        }
        release();
    }

    public boolean reloadProgress(Context context) {
        boolean result = false;
        // Totals are reloaded only when settings.reload returns true, since they depend on the
        // repeats setting.
        if (settings.reload(context)) {
            loadAllTotals();
            result = true;
        }
        return result;
    }

    public boolean isRandomOrder() {
        return settings.isRandomOrder();
    }

    public int getVariants() {
        return settings.getVariants();
    }

    public int getRepeats() {
        return settings.getRepeats();
    }

    public int getWindowSize() {
        return settings.getWindowSize();
    }

    public List<VocabTest> getTests() {
        return tests;
    }

    /**
     * Stats are saved only when some section has a changed pair; returns true whenever a test is
     * selected.
     */
    public boolean finishSession() {
        if (currentTest == null) {
            return false;
        } else if (currentTest.hasChangedSection()) {
            // Totals are recounted before saving so the stored stats include this session's
            // answers.
            currentTest.recount(getRepeats());
            if (acquire()) {
                if (history != null)
                    history.saveStats(currentTest, true);
                release();
            }
            return true;
        }
        return true;
    }

    public void endSession() {
        if (currentTest != null) {
            // Stats are saved before unload because recount and hasChangedSection read the
            // sections that unload clears.
            finishSession();
            currentTest.unload();
            currentTest = null;
        }
        session = null;
    }

    public VocabTest getCurrentTest() {
        return currentTest;
    }


}
