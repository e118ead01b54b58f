/*
 * Decides root access by running id in the root shell and looking for uid=0 in its output.
 * checkRootAccess clears the static flag, runs the command and waits for it, then returns the flag
 * the output callback set. Any exception yields false.
 */
package com.jalnerel.mobilecare.root.tools;

import com.jalnerel.mobilecare.framework.util.LogUtils;

import java.util.Arrays;
import java.util.HashSet;

public class RootChecker {

    /**
     * Given to the Command and checked in the callback to pick out this command's output.
     */
    private static final int ID_COMMAND_TYPE = 2;

    /**
     * Static, so the last check's result is shared by all callers.
     */
    private static boolean rootAccess = false;

    static boolean getRootAccess() {
        return rootAccess;
    }

    static void setRootAccess(boolean rootAccess) {
        RootChecker.rootAccess = rootAccess;
    }

    public static boolean checkRootAccess() {
        try {
            logMessage("Checking for Root access");
            // Reset so an earlier positive result does not carry over.
            rootAccess = false;

            Command command = new Command(ID_COMMAND_TYPE, new String[]{"id"}) {
                @Override
                public void onCommandOutput(int id, String line) {
                    if (id == ID_COMMAND_TYPE) {
                        // parse id output for uid
                        HashSet<String> idSets = new HashSet<String>(Arrays.asList(line.split(" ")));
                        for (String idVar : idSets) {
                            logMessage(idVar);
                            if (idVar.toLowerCase().contains("uid=0")) {
                                setRootAccess(true);
                                logMessage("Access Given");
                                break;
                            }
                        }
                        if (!getRootAccess()) {
                            logMessage("Access Denied?");
                        }
                    }
                }
            };
            RootShell.openShell().execute(command);
            // Blocks until the command finishes, so every output line has passed through the
            // callback before the flag is read.
            command.waitFor();
            return rootAccess;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void logMessage(String msg) {
        LogUtils.logDebug(msg);
    }

}
