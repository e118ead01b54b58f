/*
 * Builds a two-line shell script from a fixed %s template, stores it in app-private files, and
 * runs it as root with su -c sh. It can also feed a list of commands to an interactive su process.
 * writeScriptFile must run before executeScriptFile, which opens the script by the returned name
 * and deletes it afterwards. Results come back as the exit code, or as true for exit code 0.
 */
package com.jalnerel.mobilecare.root.helper;

import android.content.Context;
import android.text.TextUtils;

import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.BaseManager;
import com.jalnerel.mobilecare.framework.util.IoUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes shell scripts from %s templates and runs them as root.
 */
public class ScriptExecutor extends BaseManager {
    /**
     * Only used to build the script file name, so every script is written to and deleted from the
     * same file.
     */
    private static final long SCRIPT_ID = 124565646233154582L;

    private static final String SU_CMD = "su";

    private static final String SH_CMD = "sh";

    private static final String SU_SCRIPT_PREFIX = SU_CMD + " -c " + SH_CMD + " ";

    private static final String EXPORT_CMD = "export";

    private static final String EXEC_CMD = "exec";

    /**
     * running a script as root by su
     *
     * @param filename file to execute
     */
    static public int executeScriptFile(String filename) {

        // run the command
        Runtime runtime = Runtime.getRuntime();
        // An array keeps the whole sh command line as one argument to su -c; a single string would
        // be split on spaces by Runtime.exec.
        String[] cmd = new String[3];
        cmd[0] = SU_CMD;
        cmd[1] = "-c";
        cmd[2] = SH_CMD + " "
                + AppEnvironment.getContext().getFileStreamPath(filename).getAbsolutePath();
        try {
            Process process = runtime.exec(cmd);
            // Output is read only after waitFor. Stdout is logged on exit 0; otherwise only the
            // code is logged.
            if (process.waitFor() == 0) {
                // log the output of the su command
                StringBuilder sb = new StringBuilder("execute process returned with "
                        + process.exitValue());

                InputStream ins = process.getInputStream();
                InputStreamReader isr = new InputStreamReader(ins);
                BufferedReader reader = new BufferedReader(isr);
                sb.append(' ');
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append('\n');
                }
                LogUtils.logDebugTagged("=======execute output======", sb.toString());
                ins.close();
            } else {
                LogUtils.logError("err value = " + process.exitValue());
            }
            // The finally block still runs, so the script is deleted before this value reaches the
            // caller.
            return process.exitValue();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // remove the script file.
            try {
                AppEnvironment.getContext().deleteFile(filename);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached only when exec, waiting or reading threw.
        return -1;
    }

    /**
     * @return the script file name under context.getFileDir()
     */
    static public String writeScriptFile(List<String> args, String filename) {
        // The template is export %s, then a newline, then exec with five %s. For example, args A
        // to F give export A, newline, exec B C D E F.
        StringBuilder cmdBuff = new StringBuilder();
        cmdBuff.append(EXPORT_CMD);
        cmdBuff.append(" %s");
        cmdBuff.append("\n");
        cmdBuff.append(EXEC_CMD);
        cmdBuff.append(" %s");
        cmdBuff.append(" %s");
        cmdBuff.append(" %s");
        cmdBuff.append(" %s");
        cmdBuff.append(" %s");
        // attach file name to args
        if (!TextUtils.isEmpty(filename)) {
            // Added for a non-empty filename to match the extra argument the caller appends; the
            // filename is not part of the file name.
            cmdBuff.append(" %s");
        }

        String[] argArray = args.toArray(new String[args.size()]);

        String appScriptFile = SCRIPT_ID + ".sh";

        FileOutputStream fos = null;
        try {
            String str = String.valueOf(cmdBuff);
            // Only the template is parsed for format specifiers, so a % inside an argument value
            // is copied as is.
            String cmd = String.format(str, argArray);
            LogUtils.logInfo("---cmd---:" + cmd);
            // MODE_PRIVATE replaces any existing file of the same name.
            fos = AppEnvironment.getContext().openFileOutput(appScriptFile, Context.MODE_PRIVATE);
            fos.write(cmd.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(fos);
        }
        // Returned even if building or writing the script threw.
        return appScriptFile;
    }

    // ============= run command as root ===========//
    static public ScriptExecutor getInstance() {
        // Returns whatever BaseManager holds under this class's name, cast to this type.
        return (ScriptExecutor) BaseManager
                .getManagerInstance(ScriptExecutor.class.getName());
    }

    /**
     * Each command goes to su's stdin as one line, so su runs them in order in one shell. Returns
     * true only if su exits 0, and false on any exception.
     */
    public boolean runSuCommands(ArrayList<String> commands) {
        try {
            // run the su command in a new shell

            Process suProcess = Runtime.getRuntime().exec(SU_CMD);
            DataInputStream inputStream = new DataInputStream(suProcess.getInputStream());

            DataOutputStream os = new DataOutputStream(suProcess.getOutputStream());

            for (String currCmd : commands) {
                os.writeBytes(currCmd + "\n");
            }

            // Without exit and the flush, su would keep waiting for input and waitFor would block.
            os.writeBytes("exit\n");
            os.flush();

            suProcess.waitFor();

            // Reads only bytes already buffered after exit, and discards them.
            int available = inputStream.available();
            byte[] bytes = new byte[available];
            inputStream.read(bytes);

            int suProcessRetval = suProcess.exitValue();

            if (suProcessRetval != 0) {
                return false;
            }
        } catch (Exception e) {

            return false;
        }

        return true;

    }
}
