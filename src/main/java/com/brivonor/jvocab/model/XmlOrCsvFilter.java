/*
 * Accepts names ending in ".xml" or ".csv", compared case-sensitively, when the storage folder is
 * listed.
 */
package com.brivonor.jvocab.model;

import java.io.File;
import java.io.FilenameFilter;

final class XmlOrCsvFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String filename) {
        return filename.endsWith(".xml") || filename.endsWith(".csv");
    }
}
