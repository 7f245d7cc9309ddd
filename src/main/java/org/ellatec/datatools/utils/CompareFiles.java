package org.ellatec.datatools.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;

/** Compares the result files of an experiment with the files expected for it. */
public class CompareFiles {

    public CompareFiles() {
        // Nothing to initialize.
    }

    /**
     * Compares every file in the target folder with the file of the same name in the test
     * folder, byte by byte, and writes a report: one MISMATCH or MISSING line per file that
     * differs or is absent from the test folder, and an OK line per matching file when asked.
     *
     * @param expName name of the experiment, heads its part of the report
     * @param reportFile the report file
     * @param targetDir folder holding the expected files
     * @param testDir folder holding the files to check
     * @param appendReport true appends to the report file, false starts it anew
     * @param reportMatches true also lists the files that match
     * @return true iff every target file has a matching test file
     * @throws IOException if a file can not be read or the report can not be written
     */
    public boolean compareAllFiles(String expName, String reportFile, String targetDir,
            String testDir, boolean appendReport, boolean reportMatches) throws IOException {
        boolean allMatch = true;
        PrintWriter report = new PrintWriter(new FileWriter(reportFile, appendReport));
        try {
            report.println("Experiment: " + expName);
            File[] targets = new File(targetDir).listFiles();
            if (targets == null) {
                report.println("MISSING\t" + targetDir);
                return false;
            }
            Arrays.sort(targets);
            for (File target : targets) {
                if (!target.isFile()) {
                    continue;
                }
                File test = new File(testDir, target.getName());
                if (!test.isFile()) {
                    report.println("MISSING\t" + test.getPath());
                    allMatch = false;
                } else if (!Arrays.equals(Files.readAllBytes(target.toPath()),
                        Files.readAllBytes(test.toPath()))) {
                    report.println("MISMATCH\t" + test.getPath());
                    allMatch = false;
                } else if (reportMatches) {
                    report.println("OK\t" + test.getPath());
                }
            }
            report.println(allMatch ? "All files match." : "Files differ.");
        } finally {
            report.close();
        }
        return allMatch;
    }
}
