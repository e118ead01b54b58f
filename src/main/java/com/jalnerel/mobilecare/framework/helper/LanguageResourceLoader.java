/*
 * Keeps process-wide string, string-array and color tables that override the app's packaged
 * resources once a language zip is loaded. loadResourceZip clears the tables, unpacks the zip into
 * an emptied res folder under the app's data directory, and passes each extracted XML file to
 * ResourceXmlParser, which adds entries into the shared static maps. The static getters read those
 * maps first and fall back to the packaged resource of the same name and type. Because the maps
 * are static, every caller sees the latest load, and clearCache or a new load wipes them for all.
 */
package com.jalnerel.mobilecare.framework.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;

import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.IoUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipException;

public class LanguageResourceLoader {
    public static androidx.collection.ArrayMap<String, String> strings;
    public static androidx.collection.ArrayMap<String, List<String>> stringArrays;
    public static androidx.collection.ArrayMap<String, String> colors;

    /**
     * Created when the singleton is built; load failures are appended to this file.
     */
    File logFile = LogUtils.getLogFile("languageload.log", false);

    static {
        strings = new androidx.collection.ArrayMap<String, String>();
        stringArrays = new androidx.collection.ArrayMap<String, List<String>>();
        colors = new androidx.collection.ArrayMap<String, String>();
    }

    private static LanguageResourceLoader instance;
    private static final Object lock = new Object();

    /**
     * Lazily creates the single instance; the second null check inside the lock stops two threads
     * that both passed the first check from each building one.
     */
    public static LanguageResourceLoader getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new LanguageResourceLoader();
                }
            }
        }
        return instance;
    }

    public boolean loadResourceZip(File resZip) {
        boolean ret = false;
        try {
            // empty all stored datas;
            if (strings != null && strings.size() > 0) {
                strings.clear();
            }

            if (stringArrays != null && stringArrays.size() > 0) {
                stringArrays.clear();
            }

            if (colors != null && colors.size() > 0) {
                colors.clear();
            }

            // The unpack target is <data dir>/data/<package>/res, which is not the folder
            // hasResourceZip looks in.
            String lParseFolder = Environment.getDataDirectory() + "/data/" + AppEnvironment.getContext().getPackageName() + "/res";

            /* create the folder if missing, then empty it */
            File lFolder = new File(lParseFolder);
            if (!lFolder.exists()) {
                lFolder.mkdirs();
            }
            // Emptying the folder first keeps files from an earlier language out of the parse,
            // since loadResourceFiles reads every file it finds.
            FileUtils.cleanDirectory(lFolder);

            FileHelper fileHelper = new FileHelper();
            if (resZip.exists()) {
                if (fileHelper.unzipArchive(resZip, lParseFolder + File.separator)) {
                    loadResourceFiles(lParseFolder);
                    ret = true;
                } else {
                    LogUtils.appendLog(resZip.getAbsolutePath() + " parse error", logFile);
                }
            } else {
                LogUtils.appendLog(resZip.getAbsolutePath() + " not exist", logFile);
            }

        } catch (ZipException e) {
            LogUtils.appendLog(resZip.getAbsolutePath() + " parse error", logFile);
            e.printStackTrace();
        } catch (IOException e) {
            LogUtils.appendLog(resZip.getAbsolutePath() + " IOException", logFile);
            e.printStackTrace();
        } catch (Exception e) {
            LogUtils.appendLog(e.getMessage(), logFile);
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * True only when both strings and stringArrays hold entries; colors is not checked.
     */
    public boolean isLoaded() {
        boolean ret = false;

        if (strings != null && strings.size() > 0) {
            ret = true;
        }

        if (stringArrays == null || stringArrays.size() <= 0) {
            ret = false;
        }

        return ret;
    }

    /**
     * The extension is appended here, so pass a bare name: "en" checks <log directory>/res/en.zip.
     */
    public boolean hasResourceZip(String zipName) {
        zipName += ".zip";
        File lResFolder = new File(LogUtils.getLogDirectory(), "res");
        File lResZipFile = new File(lResFolder, zipName);
        return lResZipFile.exists();
    }

    /**
     * A loaded value goes through Color.parseColor, which takes forms such as #RRGGBB and throws
     * on anything else; otherwise the packaged color is used, and an unknown name gives id 0,
     * which Resources rejects with NotFoundException.
     */
    public static int getColor(String name) {
        int color;
        if (colors.containsKey(name)) {
            color = Color.parseColor(colors.get(name));
        } else {
            Context context = AppEnvironment.getContext();
            Resources resources = context.getResources();
            int id = resources.getIdentifier(name, "color", context.getPackageName());
            color = resources.getColor(id);
        }

        return color;
    }

    /**
     * Copies the loaded list into a new array; a missing or empty list falls back to the packaged
     * array, with the same id-0 exception for unknown names.
     */
    public static String[] getStringArray(String name) {
        String[] strArray;
        List<String> list = stringArrays.get(name);
        if (list != null && list.size() > 0) {
            strArray = new String[list.size()];
            int size = list.size();
            for (int i = 0; i < size; i++) {
                strArray[i] = stringArrays.get(name).get(i);
            }
        } else {
            Context context = AppEnvironment.getContext();
            Resources resources = context.getResources();
            int id = resources.getIdentifier(name, "array", context.getPackageName());
            strArray = resources.getStringArray(id);
        }

        return strArray;
    }

    public static String getString(String name) {
        String str;

        // 取出的语言资源
        String text;
        text = strings.get(name);

        // 判断上一步是否拿出来资源，没有的话就用默认的
        if (!TextUtils.isEmpty(text)) {
            // Turns literal backslash-n pairs into newlines, then drops every remaining backslash,
            // so A\nB becomes two lines and It\'s becomes It's; removing backslashes first would
            // leave a plain n.
            text = text.replace("\\n", "\n");
            text = text.replace("\\", "");
            str = text;
        } else {
            Context context = AppEnvironment.getContext();
            Resources resources = context.getResources();
            int id = resources.getIdentifier(name, "string", context.getPackageName());
            if (id > 0) {
                str = resources.getString(id);
            } else {
                // Unlike the other getters, an unknown name yields this marker text instead of an
                // exception.
                str = name + " not fount!";
            }
        }

        return str;
    }

    /**
     * Walks the folder depth first; a file name containing "strings" wins over one containing
     * "arrays". Both parsers add into the existing maps, so a key met in a later file overwrites
     * the earlier value.
     */
    private void loadResourceFiles(String folder) throws Exception {
        File[] files = new File(folder).listFiles();

        ResourceXmlParser xmlParser = new ResourceXmlParser();

        for (File file : files) {
            if (file.isDirectory()) loadResourceFiles(file.getAbsolutePath());
            if (file.isFile()) {
                String fileName = file.getName();
                if (fileName.contains("strings")) {
                    FileInputStream fis = new FileInputStream(file);
                    strings = xmlParser.parseStrings(strings, fis);
                    IoUtils.closeQuietly(fis);
                } else if (fileName.contains("arrays")) {
                    FileInputStream fisArrays = new FileInputStream(file);
                    stringArrays = xmlParser.parseStringArrays(stringArrays,
                            fisArrays);
                    IoUtils.closeQuietly(fisArrays);
                }
            }
        }
    }

    public void clearCache() {
        if (strings != null && strings.size() > 0) {
            strings.clear();
        }

        if (stringArrays != null && stringArrays.size() > 0) {
            stringArrays.clear();
        }

        if (colors != null && colors.size() > 0) {
            colors.clear();
        }
    }
}
