/*
 * Holds one form field's file upload. The constructor reads the whole file into memory right away,
 * so getBytes returns the content as it was at construction even if the file changes later. The
 * content type is always the generic binary type.
 */
package com.jalnerel.mobilecare.framework.net.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MultipartFile {
    private String contentType;
    private byte[] bytes;
    private File file;
    private String fieldName;
    private String fileName;

    public MultipartFile(String fieldName, File file) {

        this.fieldName = fieldName;
        this.file = file;

        fileName = file.getName();
        InputStream in = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int count = 0;
        try {
            in = new FileInputStream(file);

            // Copies the file in chunks of up to 1 KB until read returns -1; an empty file yields
            // a zero-length array.
            while ((count = in.read(buf)) != -1) {
                byteArrayOutputStream.write(buf, 0, count);
            }
            in.close();

        } catch (IOException ioException) {
            // A read failure becomes an unchecked exception, so callers need no throws clause.
            throw new RuntimeException("Cannot read file: " + file, ioException);
        }

        bytes = byteArrayOutputStream.toByteArray();
        contentType = "application/octet-stream";
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public byte[] getBytes() {
        return bytes;
    }

}
