/*
 * Reads a process's /proc status text and looks up labelled lines; the uid and gid getters parse
 * the first number after the label, or give -1.
 */
package com.jalnerel.mobilecare.framework.util.process.models;

import java.io.IOException;
import java.util.Locale;

public final class Status extends ProcFile {
  /**
   * Returns a new {@link Status} for a given process ID.
   */
  public static Status ofPid(int pid) throws IOException {
    // The root locale is used to format the pid into the path.
    return new Status(String.format(Locale.ROOT, "/proc/%d/status", pid));
  }
  private Status(String pathname) throws IOException {
    super(pathname);
  }
  public int getGid() {
    final String gid = getStatusValue("Gid");
    if (gid == null) {
      return -1;
    }
    try {
      return Integer.parseInt(gid.split("\\s+")[0]);
    } catch (Exception e) {
      return -1;
    }
  }
  public int getUid() {
    final String uid = getStatusValue("Uid");
    if (uid == null) {
      return -1;
    }
    try {
      return Integer.parseInt(uid.split("\\s+")[0]);
    } catch (Exception e) {
      return -1;
    }
  }
  /**
   * Returns the trimmed text after the first line starting with key and a colon, or null;
   * Uid:\t10123\t10123 gives 10123\t10123, and getUid then parses 10123.
   */
  public String getStatusValue(String key) {
    final String[] lines = content.split("\n");
    String value = null;
    for (String line : lines) {
      if (line.startsWith(key + ":")) {
        value = line.split(key + ":")[1].trim();
        break;
      }
    }
    return value;
  }
}
