/*
 * Starts root-privileged RootLib operations, each on a new thread. Every execute method leads to
 * executeInBackground, which starts a CommandThread. For RM_SYSTEM the thread may first delete a
 * file under /system. It then writes a shell script that launches RootLib.jar through app_process
 * and runs that script with su. A run succeeds when the script exits with 0; a given Handler then
 * gets message 1 on success or 2 on failure. Both privileged steps are synchronized on this
 * runner.
 */
package com.jalnerel.mobilecare.root.helper;

import android.os.Handler;
import android.text.TextUtils;

import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.BaseManager;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Runs RootLib operations in a root process on a background thread.
 */
public class RootCommandRunner extends BaseManager {
    /**
     * Looked up in app-private files, copied from assets when absent, then put on CLASSPATH.
     */
    private static final String ROOTLIB_JAR_NAME = "RootLib.jar";

    /**
     * Passed to app_process as the class whose main method performs the operation.
     */
    private static final String ROOTLIB_CLASS_NAME = "com.jalnerel.mobilecare.rootlib.RootLib";

    /**
     * RM_SYSTEM deletion runs between these two commands: /system is made writable, the file is
     * removed, then /system is made read-only again.
     */
    private static final String REMOUNT_RO_CMD = "mount -o remount,ro /system";

    private static final String REMOUNT_RW_CMD = "mount -o remount,rw /system";

    /**
     * Used as the what value of an empty message sent to the caller's Handler.
     */
    private static final int MSG_SUCCESS = 1;
    private static final int MSG_FAILURE = 2;

    /**
     * Returns whatever BaseManager holds under this class's name, cast to this type.
     */
    static public RootCommandRunner getInstance() {
        return (RootCommandRunner) BaseManager
                .getManagerInstance(RootCommandRunner.class.getName());
    }

    /**
     * @param filePath the root command file path
     */
    private synchronized boolean startRootLibProcess(RootOperation operation, String packageName, String filePath) {
        // The directory is used twice: to build the executable path, and as app_process's own
        // directory argument.
        String appProcessPath = RootEnvironment.findBinaryDirectory("app_process");

        // Fails without spawning anything when app_process is found in neither /system/bin,
        // /system/xbin nor any PATH entry.
        if (TextUtils.isEmpty(appProcessPath)) {
            return false;
        }

        // Opens a root shell and runs id; false unless the uid is 0.
        if (!RootEnvironment.ensureRootAccess()) {
            return false;
        }

        // Lines fill the template in ScriptExecutor.writeScriptFile in order: the first becomes
        // the export argument, the rest the exec arguments. With an empty filePath that gives
        // export CLASSPATH='…RootLib.jar', then exec with the quoted app_process path, the quoted
        // directory, the class, the flag and the quoted package.
        ArrayList<String> scriptLines = new ArrayList<String>();

        String rootLibPath = RootEnvironment.getOrCopyFilePath(AppEnvironment.getContext(), ROOTLIB_JAR_NAME);
        scriptLines.add("CLASSPATH=" + shellQuote(rootLibPath));
        scriptLines.add(shellQuote(FileUtils.buildPath(appProcessPath, "app_process"))); // exec app process
        scriptLines.add(shellQuote(appProcessPath));
        // Left unquoted, as are the flags, because they are constants with no spaces or quotes.
        scriptLines.add(ROOTLIB_CLASS_NAME); // running class
        scriptLines.add(operation.getFlag()); // running operation
        scriptLines.add(shellQuote(packageName));

        // The same emptiness test in writeScriptFile adds the matching sixth placeholder, so the
        // argument and placeholder counts stay equal.
        if (!TextUtils.isEmpty(filePath)) {
            scriptLines.add(shellQuote(filePath));
        }

        // filePath only changes the placeholder count. The script always goes to one fixed file
        // name, which executeScriptFile deletes after the run.
        String fileName = ScriptExecutor.writeScriptFile(scriptLines, filePath);
        int status = ScriptExecutor.executeScriptFile(fileName);
        // A nonzero exit and the -1 that executeScriptFile returns on exception both count as
        // failure.
        return status == 0;
    }

    /**
     * Sends the three commands on one su process's stdin; true only if su exits 0. The caller
     * ignores the result.
     */
    private synchronized boolean remountAndRemove(String filePath) {
        LogUtils.logDebug("------" + filePath);
        ArrayList<String> commands = new ArrayList<String>();
        commands.add(REMOUNT_RW_CMD);
        commands.add("rm " + shellQuote(filePath));
        commands.add(REMOUNT_RO_CMD);

        ScriptExecutor executor = ScriptExecutor.getInstance();
        return executor.runSuCommands(commands);
    }

    /**
     * Single-quotes the value so the shell takes it literally, and turns each embedded quote into
     * '\''. For example, it's becomes 'it'\''s'. A null value becomes 'null'.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * No file argument and no result callback; the outcome only reaches the logs.
     */
    public void execute(RootOperation operation, String packageName) {
        executeInBackground(operation, packageName, "", null);
    }

    public void executeWithHandler(RootOperation operation, String packageName, Handler handler) {
        executeInBackground(operation, packageName, "", handler);
    }

    public void executeWithArgument(RootOperation operation, String packageName, String filePath) {
        executeInBackground(operation, packageName, filePath, null);
    }

    /**
     * Returns at once. Each call starts its own thread, and overlapping calls wait on the
     * synchronized methods.
     */
    public void executeInBackground(RootOperation operation, String packageName, String filePath, Handler handler) {
        new CommandThread(operation, packageName, filePath, handler).start();
    }

    private class CommandThread extends Thread {
        private Handler handler;
        private RootOperation operation;
        private String packageName;
        private String filePath;

        CommandThread(RootOperation operation, String packageName, String filePath, Handler handler) {
            this.handler = handler;
            this.operation = operation;
            this.packageName = packageName;
            this.filePath = filePath;
        }

        @Override
        public void run() {
            LogUtils.logInfo("run--------------------");
            // Only RM_SYSTEM with an existing path removes the file first; an empty path fails
            // exists(). The RootLib process runs afterwards whatever the removal returned.
            if (operation.equals(RootOperation.RM_SYSTEM) && new File(filePath).exists()) {
                remountAndRemove(filePath);
            }
            LogUtils.logInfo("running..........");
            boolean success = startRootLibProcess(operation, packageName, filePath);
            LogUtils.logInfo("running++++++++++++++");
            // Without a handler the result is dropped after logging.
            if (handler == null) {
                return;
            }
            if (success) {
                handler.sendEmptyMessage(MSG_SUCCESS);
            } else {
                handler.sendEmptyMessage(MSG_FAILURE);
            }
        }
    }
}
