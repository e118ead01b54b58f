package com.jalnerel.mobilecare.framework.util.process.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Locale;

/**
 * Represents the virtual file /proc/<pid>/stat.
 */
public final class Stat extends ProcFile {

  public static final Parcelable.Creator<Stat> CREATOR = new Parcelable.Creator<Stat>() {
    @Override
    public Stat createFromParcel(Parcel in) {
      return new Stat(in);
    }

    @Override
    public Stat[] newArray(int size) {
      return new Stat[size];
    }
  };

  /**
   * Returns a new {@link Stat} for a given process ID.
   */
  public static Stat ofPid(int pid) throws IOException {
    // Zero-based indices: field 1 of the stat line (the pid) is fields[0], and the state, field 3,
    // is fields[2].
    return new Stat(String.format(Locale.ROOT, "/proc/%d/stat", pid));
  }

  private final String[] fields;

  private Stat(String pathname) throws IOException {
    super(pathname);
    // Split on any run of whitespace after the parenthesised name, which is kept whole. A getter
    // whose index is beyond the fields present throws ArrayIndexOutOfBoundsException, and a
    // non-numeric field throws NumberFormatException.
    int open = content.indexOf('(');
    int close = content.lastIndexOf(')');
    String[] rest = content.substring(close + 1).trim().split("\\s+");
    fields = new String[rest.length + 2];
    fields[0] = content.substring(0, open).trim();
    fields[1] = content.substring(open, close + 1);
    System.arraycopy(rest, 0, fields, 2, rest.length);
  }

  /**
   * 获取进程状态。
   */
  public char getState() {
    return fields[2].charAt(0);
  }

  /**
   * Returns the Tty that this process is connected to.<br/>
   */
  public int getTtyNr() {
    return Integer.parseInt(fields[6]);
  }

  public int getParentPid() {
    return Integer.parseInt(fields[3]);
  }

  public int getPid() {
    return Integer.parseInt(fields[0]);
  }

/**
   * Returns the name of the process that is running.<br/>
   */
  public String getProcessName() {
    // Strips the parentheses around the name, for example "(sh)" gives "sh".
    return fields[1].replace("(", "").replace(")", "");
  }

  public int getExitSignal() {
    // Highest indices need a line with that many fields. fields[51] needs 52.
    return Integer.parseInt(fields[37]);
  }

  /**
   * Returns the number of minor page faults the process has made which have not been loaded into
   * memory.<br/>
   */
  public long getMinorFaults() {
    return Long.parseLong(fields[9]);
  }

  /**
   * Returns the number of minor page faults including its child processes the process has made
   * which have not been loaded into memory.<br/>
   */
  public long getChildMinorFaults() {
    return Long.parseLong(fields[10]);
  }

  /**
   * Returns the number of major page faults the process has made which have not been loaded into
   * memory.<br/>
   */
  public long getMajorFaults() {
    return Long.parseLong(fields[11]);
  }

  /**
   * Returns the number of major page faults including its child processes the process has made
   * which have not been loaded into memory.<br/>
   */
  public long getChildMajorFaults() {
    return Long.parseLong(fields[12]);
  }

  /**
   * Returns the Unix Scheduling Priority of this process.<br/>
   */
  public long getPriority() {
    return Long.parseLong(fields[17]);
  }

  /**
   * Returns the Nice priority value. Negative values are important.<br/>
   * Values range from -20 (most important) to 19 (least important).
   */
  public int getNice() {
    return Integer.parseInt(fields[18]);
  }

  /**
   * Returns the number of threads this process runs.<br/>
   */
  public long getNumThreads() {
    return Long.parseLong(fields[19]);
  }

  /**
   * Returns the time in jiffies until the kernel will send the next SIGALRM signal to this process.<br/>
   */
  public long getItRealValue() {
    return Long.parseLong(fields[20]);
  }

  /**
   * Returns the time the process started after system boot.<br/>
   */
  public long getStartTime() {
    return Long.parseLong(fields[21]);
  }

  /**
   * Returns the process size in bytes.<br/>
   */
  public long getVirtualSize() {
    return Long.parseLong(fields[22]);
  }

  /**
   * Returns the number of pages the process has in real memory. This includes dirty and clean pages
   * but not pages in swap.<br/>
   */
  public long getResidentSetSize() {
    return Long.parseLong(fields[23]);
  }

  /**
   * Returns the soft limit in bytes on the rss of the process.<br/>
   */
  public long getResidentSetLimit() {
    return new BigInteger(fields[24]).longValue();
  }

  /**
   * Returns the address above which program text can run.<br/>
   */
  public long getStartCode() {
    return Long.parseLong(fields[25]);
  }

  /**
   * Returns the address below which program text can run.<br/>
   */
  public long getEndCode() {
    return Long.parseLong(fields[26]);
  }

  /**
   * Returns the bottom address of the process stack.<br/>
   */
  public long getStartStack() {
    return Long.parseLong(fields[27]);
  }

  /**
   * Returns the current value of ESP (32 bit stack pointer).<br/>
   * This is taken from the kernel stack, not from the processor esp register.
   */
  public long getKernelEsp() {
    return Long.parseLong(fields[28]);
  }

  /**
   * Returns the current EIP (32 bit instruction pointer).<br/>
   * This is the Program Counter
   */
  public long getKernelEip() {
    return Long.parseLong(fields[29]);
  }

  /**
   * Returns the bitmap of pending signals, displayed as a decimal number.<br/>
   * Obsolete, because it does not provide information on real-time signals.
   */
  public long getSignal() {
    return Long.parseLong(fields[30]);
  }

  /**
   * Returns the bitmap of blocked signals. This is most likely also a bitmask.<br/>
   */
  public long getBlockedSignals() {
    return Long.parseLong(fields[31]);
  }

  /**
   * Returns the mask of ignored signals. This is most likely a bitmask.<br/>
   */
  public long getSigIgnore() {
    return Long.parseLong(fields[32]);
  }

  /**
   * Returns the mask of caught signals. This is most likely a bitmask.<br/>
   */
  public long getSigCatch() {
    return Long.parseLong(fields[33]);
  }

  /**
   * Returns the channel the process is currently waiting in.
   */
  public long getWaitChannel() {
    return Long.parseLong(fields[34]);
  }

  /**
   * Returns the number of swapped pages.<br/>
   * Not maintained.
   */
  public long getSwapPages() {
    return Long.parseLong(fields[35]);
  }

  /**
   * Returns the number of swapped pages of the process including its children.<br/>
   * Not maintained.
   */
  public long getChildSwapPages() {
    return Long.parseLong(fields[36]);
  }

  /**
   * Gets the number of jiffies this process has executed in user mode.<br/>
   * A jiffy is typically 10 ms.
   */
  public long getUserTime() {
    return Long.parseLong(fields[13]);
  }

  /**
   * Gets the number of jiffies this process and its children have executed in user mode.<br/>
   * A jiffy is typically 10 ms.
   */
  public long getChildUserTime() {
    return Long.parseLong(fields[15]);
  }

  /**
   * Gets the number of jiffies this process and its children have executed in kernel mode.<br/>
   * A jiffy is typically 10 ms.
   */
  public long getChildSystemTime() {
    return Long.parseLong(fields[16]);
  }

  /**
   * Gets the number of jiffies this process has executed in kernel mode.
   */
  public long getStimeTicks() {
    return Long.parseLong(fields[14]);
  }

  /**
   * Gets time in jiffies the process has waited for block I/O to finish.<br/>
   */
  public long getBlkioDelayTicks() {
    return Long.parseLong(fields[41]);
  }

  /**
   * Returns the number of the processor (SMP) this process has most recently run on.<br/>
   */
  public int getProcessor() {
    return Integer.parseInt(fields[38]);
  }

  /**
   * Gets the real-time scheduling priority, a number in the range 1 to 99 for processes scheduled
   * under a real-time policy, or 0, for non-real-time processes.
   */
  public int getRtPriority() {
    return Integer.parseInt(fields[39]);
  }

  /**
   * Returns the scheduling policy.
   */
  public int getSchedPolicy() {
    return Integer.parseInt(fields[40]);
  }

  /**
   * Returns the guest time of the process (time spent running a virtual CPU for a guest operating
   * system), measured in jiffies.<br/>
   */
  public long getGuestTime() {
    return Long.parseLong(fields[42]);
  }

  /**
   * Returns the guest time of the process and its children (time spent running a virtual CPU for a
   * guest operating system), measured in jiffies.<br/>
   */
  public long getChildGuestTime() {
    return Long.parseLong(fields[43]);
  }

  /**
   * Returns the address above which program data and bss is placed.<br/>
   */
  public long getStartData() {
    return Long.parseLong(fields[44]);
  }

  /**
   * Returns the address below which program data and bss is placed.<br/>
   */
  public long getEndData() {
    return Long.parseLong(fields[45]);
  }

  /**
   * Returns the address above which program heap can be expanded with brk().<br/>
   */
  public long getStartBrk() {
    return Long.parseLong(fields[46]);
  }

  /**
   * Returns the address above which program command-line arguments (argv) are placed.<br/>
   */
  public long getArgStart() {
    return Long.parseLong(fields[47]);
  }

  /**
   * Returns the address below program command-line arguments (argv) are placed.<br/>
   */
  public long getArgEnd() {
    return Long.parseLong(fields[48]);
  }

  /**
   * Returns the address above which program environment is placed.<br/>
   */
  public long getEnvStart() {
    return Long.parseLong(fields[49]);
  }

  /**
   * Returns the address below which program environment is placed.<br/>
   */
  public long getEnvEnd() {
    return Long.parseLong(fields[50]);
  }

  /**
   * Returns the thread's exit status in the form reported by waitpid.<br/>
   */
  public int getExitCode() {
    return Integer.parseInt(fields[51]);
  }

  /**
   * Returns the ID of the foreground process group of the controlling terminal of the process.
   */
  public int getForegroundPgid() {
    return Integer.parseInt(fields[7]);
  }

  /**
   * Returns the ID of the process group of this process.
   */
  public int getProcessGroup() {
    return Integer.parseInt(fields[4]);
  }

  /**
   * Returns the kernel flags of the process.<br/>
   */
  public int getFlags() {
    return Integer.parseInt(fields[8]);
  }

  /**
   * Returns the session ID of the process.<br/>
   */
  public int getSession() {
    return Integer.parseInt(fields[5]);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // Read back after the base data in Stat(Parcel), so this order must stay in step.
    dest.writeStringArray(fields);
  }

  private Stat(Parcel in) {
    super(in);
    // Restores the saved array directly; content is not split again.
    fields = in.createStringArray();
  }
}
