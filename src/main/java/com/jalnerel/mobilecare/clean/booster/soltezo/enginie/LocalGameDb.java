/*
 * Stores per-package launch counts in "local_db.dat" as "package,count" lines, and package
 * fragments to skip in "local_db.ignore", both in the app's files directory. `init` loads the
 * ignore list, seeding it from a bundled raw resource when the file is absent, and then the
 * records. Records are held in memory, and the data file is rewritten from them by `saveRecords`,
 * `incrementRecord` and `removeRecord`. The ignore file grows through `appendIgnore`, which writes
 * only to disk, and is rewritten only by `removeIgnore`. I/O and parse errors are printed and
 * swallowed, so a failed load leaves whatever was read before the error.
 */
package com.jalnerel.mobilecare.clean.booster.soltezo.enginie;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.LinkedList;
import java.util.List;

public class LocalGameDb {

    private final static String DATA_FILE_NAME = "local_db.dat";
    private final static String IGNORE_FILE_NAME = "local_db.ignore";

    private File dataFile;
    private File ignoreFile;
    /**
     * Entries act as substrings of package names, see `isIgnored`.
     */
    private List<String> ignorePackages;
    /**
     * No uniqueness check is made, and lookups use the first match.
     */
    private List<LaunchRecord> records;

    LocalGameDb() {
        dataFile = new File(getDataFilePath());
        ignoreFile = new File(getIgnoreFilePath());
        ignorePackages = new LinkedList<String>();
        records = new LinkedList<LaunchRecord>();
    }

    /**
     * Static and file-only: the next `loadIgnoreList` recopies the bundled list.
     */
    static void clearIgnoreData() {
        new File(getIgnoreFilePath()).delete();
        LogUtils.logInfo("game clear ignore data");
    }

    private static String getDataFilePath() {
        return AppEnvironment.getContext().getFilesDir() + "/" + DATA_FILE_NAME;
    }

    private static String getIgnoreFilePath() {
        return AppEnvironment.getContext().getFilesDir() + "/" + IGNORE_FILE_NAME;
    }

    /**
     * A missing file leaves the list empty.
     */
    private void loadRecords() {
        if (!dataFile.exists()) {
            return;
        }

        BufferedReader bufReader = null;

        try {
            bufReader = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile)));
            String line = null;
            while ((line = bufReader.readLine()) != null) {
                // "pkg,3" splits into ["pkg","3"]. A line without a comma or with a non-numeric
                // count throws, and the catch below ends the load, keeping earlier lines.
                String[] items = line.split(",");
                LaunchRecord record = new LaunchRecord();
                record.packageName = items[0];
                record.launchCount = Integer.parseInt(items[1]);
                records.add(record);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Closing sits outside the try, so it runs whether reading finished or failed.
        if (bufReader != null) {
            try {
                bufReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void loadIgnoreList() {
        if (!ignoreFile.exists()) {
            FileUtils.copyRawResource(R.raw.i, ignoreFile);
        }

        BufferedReader bufReader = null;

        try {
            bufReader = new BufferedReader(new InputStreamReader(new FileInputStream(ignoreFile)));
            String line = null;
            while ((line = bufReader.readLine()) != null) {
                // Blank lines are skipped. They appear because `appendIgnore` writes a newline
                // before each name, e.g. when the file starts empty.
                if ("".equals(line)) {
                    continue;
                }

                ignorePackages.add(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bufReader != null) {
            try {
                bufReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts at 0 and stays in memory only until the next save.
     */
    void addRecord(String packageName) {
        LaunchRecord record = new LaunchRecord();
        record.launchCount = 0;
        record.packageName = packageName;
        records.add(record);
    }

    void appendIgnore(String packageName) {
        BufferedWriter bufWriter = null;

        try {
            // Opens in append mode. Writing the newline first turns "a" into "a\nb" without
            // needing a trailing newline in the file.
            bufWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(ignoreFile, true)));
            bufWriter.newLine();
            bufWriter.write(packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bufWriter != null) {
            try {
                bufWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops matching records, rewrites the data file, then adds the package to the ignore file.
     */
    void removeRecord(String packageName) {
        for (int i = 0; i < records.size(); ++i) {
            if (packageName.equals(records.get(i).packageName)) {
                records.remove(i);
            }
        }

        // The separator goes before every line but the first, leaving no trailing newline;
        // `loadRecords` reads the same layout.
        boolean isFirst = true;
        BufferedWriter bufWriter = null;

        try {
            bufWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dataFile, false)));
            for (LaunchRecord r : records) {
                if (isFirst) {
                    isFirst = false;
                    bufWriter.write(r.toRecordLine());
                } else {
                    bufWriter.newLine();
                    bufWriter.write(r.toRecordLine());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bufWriter != null) {
            try {
                bufWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The next `init` then loads this package as ignored.
        appendIgnore(packageName);
    }
    
    /**
     * Removes the first equal entry only. The list is reloaded from the file first, then the file
     * is rewritten from it.
     */
    public void removeIgnore(String packageName) {
    	// Reloading picks up names `appendIgnore` wrote to disk but never added to this list.
    	ignorePackages.clear();
    	loadIgnoreList();
    	ignorePackages.remove(packageName);
    	
    	boolean isFirst = true;
        BufferedWriter bufWriter = null;

        try {
            bufWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(ignoreFile, false)));
            for (String r : ignorePackages) {
                if (isFirst) {
                    isFirst = false;
                    bufWriter.write(r);
                } else {
                    bufWriter.newLine();
                    bufWriter.write(r);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bufWriter != null) {
            try {
                bufWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Truncates the file and writes all in-memory records in list order.
     */
    void saveRecords() {
        boolean isFirst = true;
        BufferedWriter bufWriter = null;

        try {
            bufWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dataFile, false)));
            for (LaunchRecord r : records) {
                if (isFirst) {
                    isFirst = false;
                    bufWriter.write(r.toRecordLine());
                } else {
                    bufWriter.newLine();
                    bufWriter.write(r.toRecordLine());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bufWriter != null) {
            try {
                bufWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the first matching record is incremented, and the file is saved in every case.
     */
    void incrementRecord(String packageName) {
        for (LaunchRecord r : records) {
            if (r.packageName.equals(packageName)) {
                r.increment();
                break;
            }
        }

        saveRecords();
    }
    /**
     * Must run before `findRecord` or `isIgnored`, which read only the loaded lists.
     */
    public void init() {
        loadIgnoreList();
        loadRecords();
    }

    LaunchRecord findRecord(String packageName) {
        for (LaunchRecord r : records) {
            if (packageName.equals(r.packageName)) {
                return r;
            }
        }

        return null;
    }

    /**
     * An entry "abc" matches both "abc" and "x.abc.y".
     */
    boolean isIgnored(String packageName) {

        for (String s : ignorePackages) {
            if (packageName.contains(s)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Non-static inner class, so each record is tied to a `LocalGameDb` instance.
     */
    class LaunchRecord {

        String packageName;
        int launchCount;

        void increment() {
            launchCount++;
        }

        String toRecordLine() {
            return packageName + "," + launchCount;
        }
    }
}
