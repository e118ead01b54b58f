package com.jalnerel.mobilecare.framework.util.process.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.system.Os;
import android.system.OsConstants;

import java.io.IOException;
import java.util.Locale;

/**
 * Represents the virtual file /proc/<pid>/statm.
 */
public final class Statm extends ProcFile {

  public static final Parcelable.Creator<Statm> CREATOR = new Parcelable.Creator<Statm>() {
    @Override
    public Statm createFromParcel(Parcel in) {
      return new Statm(in);
    }

    @Override
    public Statm[] newArray(int size) {
      return new Statm[size];
    }
  };

  /**
   * Returns a new {@link Statm} for a given process ID.
   */
  public static Statm ofPid(int pid) throws IOException {
    return new Statm(String.format(Locale.ROOT, "/proc/%d/statm", pid));
  }

  public final String[] fields;

  private Statm(String pathname) throws IOException {
    super(pathname);
    fields = content.split("\\s+");
  }

  /**
   * 获取程序进程占用的内存总量(Bytes)
   */
  public long getVirtualBytes() {
    // Multiplies the first field (in pages) by the system page size.
    return Long.parseLong(fields[0]) * Os.sysconf(OsConstants._SC_PAGESIZE);
  }

  /**
   * 获取程序进程占用的物理内存(Bytes)
   */
  public long getResidentBytes() {
    // Multiplies the second field (in pages) by the system page size.
    return Long.parseLong(fields[1]) * Os.sysconf(OsConstants._SC_PAGESIZE);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // Must stay in the same order as the reads in Statm(Parcel).
    dest.writeStringArray(fields);
  }

  private Statm(Parcel in) {
    super(in);
    fields = in.createStringArray();
  }
}
