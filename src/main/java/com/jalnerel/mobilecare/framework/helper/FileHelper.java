/*
 * Packs a file or folder tree into a zip archive, unpacks archives to disk, and compresses or
 * expands byte arrays through the native CryptoApi. Zipping recurses through addToZip, which sends
 * folders to addDirectoryToZip and files to addFileToZip while carrying the entry path prefix
 * built so far. Unpacking either copies the first entry of a stream to one file or extracts every
 * entry under a target folder. In the second case, each file entry is resolved and checked with
 * isInsideDir before it is written.
 */
package com.jalnerel.mobilecare.framework.helper;

import com.jalnerel.mobilecare.framework.util.IoUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.jni.CryptoApi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileHelper {

    private static final String EMPTY = "";

    /**
     * Writes the archive next to the source at the same path plus ".zip", so report.txt becomes
     * report.txt.zip, and returns that path.
     */
    public static String zipToSibling(File file) throws Exception {
        String absPath = file.getAbsolutePath();

        String zipFileName = absPath + ".zip";
        zipFileToPath(file, zipFileName);
        return zipFileName;
    }

    /**
     * The source itself becomes the top-level entry, so zipping folder logs that holds a.txt
     * yields the entry logs/a.txt. Closing the ZipOutputStream also closes the file stream beneath
     * it.
     */
    public static void zipFileTo(File file, File zipFile) throws Exception {
        CheckedOutputStream cos = new CheckedOutputStream(
                new FileOutputStream(zipFile), new CRC32());
        ZipOutputStream out = new ZipOutputStream(cos);

        addToZip(file, out, EMPTY);

        out.flush();
        out.close();
    }

    public static void zipFileToPath(File file, String zipFileName)
            throws Exception {
        zipFileTo(file, new File(zipFileName));
    }

    /**
     * path is the folder prefix inside the archive, empty at the top; each folder level appends
     * its name and a separator.
     */
    private static void addToZip(File file, ZipOutputStream zipStream,
            String path) throws Exception {
        if (file.isDirectory()) {
            addDirectoryToZip(file, zipStream, path);
        } else {
            addFileToZip(file, zipStream, path);
        }
    }

    public static void zipPathToSibling(String absPath) throws Exception {
        File file = new File(absPath);
        zipToSibling(file);
    }

    public static void zipPathToPath(String absPath, String destPath)
            throws Exception {
        File file = new File(absPath);
        zipFileToPath(file, destPath);
    }

    private static void addDirectoryToZip(File directory,
            ZipOutputStream zipStream, String path) throws Exception {
        File[] files = directory.listFiles();
        // An empty folder gets an explicit entry ending in a separator so it still appears in the
        // archive. Folders with children are implied by their files' entry names.
        if (files.length < 1) {
            zipStream.putNextEntry(new ZipEntry(path + directory.getName()
                    + File.separator));
            zipStream.closeEntry();
        }

        for (File dirFile : files) {
            addToZip(dirFile, zipStream,
                    path + directory.getName() + File.separator);
        }
    }

    private static void addFileToZip(File singleFile, ZipOutputStream zipStream,
            String path) throws Exception {
        // Copies the file into the current entry in 1024-byte chunks; the entry is closed before
        // the next putNextEntry.
        zipStream.putNextEntry(new ZipEntry(path + singleFile.getName()));
        BufferedInputStream input = new BufferedInputStream(new FileInputStream(
                singleFile));

        final int TMP_BUF_SIZE = 1024;
        byte[] data = new byte[TMP_BUF_SIZE];
        int count;
        while ((count = input.read(data)) != -1) {
            zipStream.write(data, 0, count);
        }

        input.close();
        zipStream.closeEntry();
    }

    /**
     * Compares canonical paths, which resolves ".." segments and symbolic links. The trailing
     * separator on the prefix keeps a sibling such as /data/out2 from passing as inside /data/out,
     * and the folder itself also counts as inside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = dirPath.endsWith(File.separator) ? dirPath
                    : dirPath + File.separator;
            return filePath.equals(dirPath) || filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    // Builds the target file for a zip entry, creating its parent folders;
    // each path part is re-decoded from ISO-8859-1 bytes as GB2312.
    // Entries that would resolve outside unzipFileDir are rejected.
    public static File resolveEntryFile(String unzipFileDir, String unzipFileName) {
        // Every part but the last is a folder, and the chained folders are checked before mkdirs,
        // so no folder is created outside the target. For example, a/b/c.txt under dir creates
        // dir/a/b and returns dir/a/b/c.txt, while ../x.txt is rejected.
        String[] splitRet = unzipFileName.split("/");
        File base = new File(unzipFileDir);
        File ret = base;

        if (splitRet.length > 1) {
            for (int i = 0; i < splitRet.length - 1; i++) {
                String substr = splitRet[i];
                try {
                    substr = new String(substr.getBytes("8859_1"), "GB2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                ret = new File(ret, substr);
            }
            LogUtils.logDebugTagged("upZipFile", "1ret = " + ret);
            if (!isInsideDir(base, ret)) {
                throw new IllegalArgumentException("Entry is outside of the target dir: "
                        + unzipFileName);
            }
            if (!ret.exists()) {
                ret.mkdirs();
            }

            String substr = splitRet[splitRet.length - 1];
            try {
                substr = new String(substr.getBytes("8859_1"), "GB2312");
                LogUtils.logDebugTagged("upZipFile", "substr = " + substr);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            ret = new File(ret, substr);
            LogUtils.logDebugTagged("upZipFile", "2ret = " + ret);
            if (!isInsideDir(base, ret)) {
                throw new IllegalArgumentException("Entry is outside of the target dir: "
                        + unzipFileName);
            }

            return ret;
        }
        // An entry name without a slash lands directly under the target folder and still goes
        // through the same check.
        String substr = splitRet[0];
        try {
            substr = new String(substr.getBytes("8859_1"), "GB2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ret = new File(ret, substr);
        if (!isInsideDir(base, ret)) {
            throw new IllegalArgumentException("Entry is outside of the target dir: "
                    + unzipFileName);
        }
        return ret;
    }


    /**
     * Thin wrapper over the native CryptoApi; decompressBytes treats the returned int as the
     * output length and any value at or below zero as failure.
     */
    public static int zipBytes(byte[] in_buffer, int in_size, byte[] out_buffer,
            int out_size) {
        return CryptoApi.zip(in_buffer, in_size, out_buffer, out_size);
    }

    public static int unzipBytes(byte[] in_buffer, int in_size,
            byte[] out_buffer, int out_size) {
        return CryptoApi.unzip(in_buffer, in_size, out_buffer, out_size);
    }

    // Retries with a doubled output buffer until the unpacked data fits.
    public static byte[] decompressBytes(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            // The first guess is ten times the input, so 100 input bytes start with a 1000-byte
            // buffer.
            int outsize = data.length * 10;
            while (true) {
                int insize = data.length;
                byte[] in = new byte[insize];
                System.arraycopy(data, 0, in, 0, insize);

                byte[] out = new byte[outsize];
                int len = unzipBytes(in, insize, out, outsize);
                if (len <= 0) {
                    break;
                }
                // A result that fills the whole buffer may be cut short, so only a strictly
                // smaller length is accepted. For example, 1000 bytes from a 1000-byte buffer
                // triggers a retry with 2000.
                if (outsize > len) {
                    byte[] result = new byte[len];
                    System.arraycopy(out, 0, result, 0, len);
                    return result;
                }
                outsize *= 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Copies the stream (left open) into the file, replacing it. */
    public static void copyToFile(InputStream in, File file) throws IOException {
        // The output is closed even when a read or write fails.
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Returns false without touching outFile when the source is missing. The FileInputStream is
     * closed when unzipStream closes the ZipInputStream.
     */
    public static boolean unzipFile(File inFile, File outFile) throws Exception {
        if (!inFile.exists()) {
            return false;
        }
        return unzipStream(new FileInputStream(inFile), outFile);
    }

    // Writes only the first entry of the archive to outFile.
    public static boolean unzipStream(InputStream in, File outFile)
            throws Exception {
        // Creates missing parent folders and removes any old outFile first. outFile is opened
        // before the first entry is read, so an archive with no entries returns false and leaves
        // an empty outFile behind.
        File parent = outFile.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        if (outFile.exists()) {
            outFile.delete();
        }
        ZipInputStream zin = null;
        OutputStream out = null;
        try {
            zin = new ZipInputStream(in);
            out = new FileOutputStream(outFile);
            ZipEntry ze = zin.getNextEntry();
            if (ze != null) {
                int readed;
                final int size = 5 * 1024;
                byte[] buf = new byte[size];
                while ((readed = zin.read(buf)) != -1) {
                    out.write(buf, 0, readed);
                }
                return true;
            }
        } finally {
            IoUtils.closeQuietly(zin);
            IoUtils.closeQuietly(out);
        }
        return false;
    }

    /**
     * Extracts every entry under beDirPath and returns false for an archive with no entries.
     * Folder entries are built by concatenating beDirPath and the entry name, so beDirPath is
     * expected to end in a separator there; the path is decoded like resolveEntryFile's parts and
     * checked before mkdir, which creates only the last level. File entries go through
     * resolveEntryFile, which also makes their parent folders. A rejected path closes the archive
     * and becomes an IOException.
     */
    @SuppressWarnings("unchecked")
    public boolean unzipArchive(File archiveFile, String beDirPath)
            throws ZipException, IOException {
        ZipFile zipFile = new ZipFile(archiveFile);
        Enumeration enumeration = zipFile.entries();
        if (!enumeration.hasMoreElements()) {
            zipFile.close();
            return false;
        }
        ZipEntry ze;
        // One 1024-byte buffer is reused for every file entry.
        byte ret[] = new byte[1024];

        while (enumeration.hasMoreElements()) {
            ze = (ZipEntry) enumeration.nextElement();
            if (ze.isDirectory()) {
                LogUtils.logDebugTagged("upZipFile",
                        "ze.getName() = " + ze.getName());
                String str = beDirPath + ze.getName();
                str = new String(str.getBytes("8859_1"), "GB2312");
                LogUtils.logDebugTagged("upZipFile", "str = " + str);
                File fileDir = new File(str);
                if (!isInsideDir(new File(beDirPath), fileDir)) {
                    zipFile.close();
                    throw new IOException("Entry is outside of the target dir: "
                            + ze.getName());
                }
                fileDir.mkdir();
            } else {
                File entryFile;
                try {
                    entryFile = resolveEntryFile(beDirPath, ze.getName());
                } catch (IllegalArgumentException e) {
                    zipFile.close();
                    throw new IOException(e.getMessage());
                }
                if (!isInsideDir(new File(beDirPath), entryFile)) {
                    zipFile.close();
                    throw new IOException("Entry is outside of the target dir: "
                            + ze.getName());
                }
                OutputStream out = new BufferedOutputStream(
                        new FileOutputStream(entryFile));
                BufferedInputStream in = new BufferedInputStream(
                        zipFile.getInputStream(ze));
                int r;
                while ((r = in.read(ret, 0, 1024)) != -1)
                    out.write(ret, 0, r);
                in.close();
                out.close();
            }
        }
        zipFile.close();
        LogUtils.logDebugTagged("upZipFile", "finish");
        return true;
    }

}
