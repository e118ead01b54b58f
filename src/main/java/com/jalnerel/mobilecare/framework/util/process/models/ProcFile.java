/*
 * Reads a file's whole text once at construction into content, which subclasses parse; length
 * reports that text's size, and the parcel form carries the absolute path and text so a copy is
 * rebuilt without rereading the file.
 */
package com.jalnerel.mobilecare.framework.util.process.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Represents a virtual /proc/ file whose text content is read on construction.
 */
public class ProcFile extends File implements Parcelable {
  public final String content;

  public static final Parcelable.Creator<ProcFile> CREATOR = new Parcelable.Creator<ProcFile>() {
    public ProcFile createFromParcel(Parcel in) {
      return new ProcFile(in);
    }

    public ProcFile[] newArray(int size) {
      return new ProcFile[size];
    }
  };

  protected ProcFile(String pathname) throws IOException {
    super(pathname);
    this.content = readFileContents(pathname);
  }

  /**
   * Joins lines with newline, so a trailing newline is dropped; an empty file yields the text
   * null, since the first readLine returns null.
   */
  protected static String readFileContents(String pathname) throws IOException {
    StringBuilder fileData = new StringBuilder();
    BufferedReader reader = new BufferedReader(new FileReader(pathname));
    fileData.append(reader.readLine());
    String line;
    while ((line = reader.readLine()) != null) {
      fileData.append('\n').append(line);
    }
    reader.close();
    return fileData.toString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Reports the character count of content instead of the size the file system gives.
   */
  @Override
  public long length() {
    return content.length();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(getAbsolutePath());
    dest.writeString(content);
  }

  /**
   * Reads the path, then the text, the order writeToParcel writes them.
   */
  protected ProcFile(Parcel in) {
    super(in.readString());
    this.content = in.readString();
  }
}
