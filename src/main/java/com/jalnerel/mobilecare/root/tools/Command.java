package com.jalnerel.mobilecare.root.tools;

/**
 * A command run in a RootShell. Each output line is handed to onCommandOutput with the command's
 * id; waitFor blocks until the shell has run every line of it.
 */
public abstract class Command {

    final int id;
    final String[] commands;
    private boolean finished;

    public Command(int id, String[] commands) {
        this.id = id;
        this.commands = commands;
    }

    public abstract void onCommandOutput(int id, String line);

    synchronized void finish() {
        finished = true;
        notifyAll();
    }

    public synchronized void waitFor() throws InterruptedException {
        while (!finished) {
            wait();
        }
    }
}
