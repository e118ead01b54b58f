package com.jalnerel.mobilecare.root.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.TimeoutException;

/**
 * One "su" shell shared by the root helpers. Commands are written to its input one after another;
 * an end marker after each command tells where its output stops.
 */
public class RootShell {

    private static final String END_MARKER = "--root-shell-command-end--";
    private static RootShell shell;

    private final Process process;
    private final Writer input;
    private final BufferedReader output;

    private RootShell(Process process) {
        this.process = process;
        this.input = new OutputStreamWriter(process.getOutputStream());
        this.output = new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    /**
     * Opens the shell once and reuses it while its process lives. A device without "su" throws
     * IOException; a shell that exits at once was denied root.
     */
    public static synchronized RootShell openShell() throws IOException, TimeoutException, RootDeniedException {
        if (shell != null && shell.isAlive()) {
            return shell;
        }
        Process process = new ProcessBuilder("su").redirectErrorStream(true).start();
        try {
            process.exitValue();
            throw new RootDeniedException("su exited at once");
        } catch (IllegalThreadStateException running) {
            shell = new RootShell(process);
            return shell;
        }
    }

    private boolean isAlive() {
        try {
            process.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    /**
     * Runs the command's lines and hands their output to it; the command is finished (waitFor
     * returns) when its end marker is read or the shell closes.
     */
    public synchronized void execute(Command command) throws IOException {
        try {
            for (String line : command.commands) {
                input.write(line + "\n");
            }
            input.write("echo " + END_MARKER + "\n");
            input.flush();
            String line;
            while ((line = output.readLine()) != null && !line.endsWith(END_MARKER)) {
                command.onCommandOutput(command.id, line);
            }
            if (line != null && line.length() > END_MARKER.length()) {
                command.onCommandOutput(command.id, line.substring(0, line.length() - END_MARKER.length()));
            }
        } finally {
            command.finish();
        }
    }
}
