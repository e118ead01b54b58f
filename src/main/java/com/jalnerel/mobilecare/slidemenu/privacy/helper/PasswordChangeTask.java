/*
 * Rewrites the header of every encrypted file and thumbnail stored under one password so that the
 * header carries the password held in PasswordInfo; each file's payload after the header is copied
 * unchanged. run queries the records from the PrivacyFileDao instance on the task's own thread and
 * calls reencryptFile for the main file and, when one is set, for the thumbnail path. Each rewrite
 * writes a timestamped sibling file, swaps it into place and reports through
 * PasswordChangeListener. All listener callbacks fire on this worker thread, not the UI thread.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.helper;

import com.jalnerel.mobilecare.framework.util.IoUtils;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyFileDao;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;
import com.jalnerel.mobilecare.slidemenu.pl.model.PrivacyProtectionInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PasswordChangeTask extends Thread {

	/**
	 * After each rewrite either onFileChanged or onFileError fires, followed by onFilesUpdated
	 * with the leftover temporary files, which is an empty list when the rename succeeded.
	 */
	public interface PasswordChangeListener {
		void onFileChanged();
		void onFilesUpdated(List<File> files, PasswordInfo password);
		void onFileError();
	}

	private PasswordInfo password;
    private PrivacyFileDao dao;
    private PasswordChangeListener listener;

    public PasswordChangeTask(PasswordInfo password, PasswordChangeListener listener) {
    	this.listener = listener;
    	this.password = password;
        dao = PrivacyFileDao.getInstance();
    }

    /**
     * Does nothing when the file is missing, has no readable header, or already stores the target
     * password, so running the task twice leaves the files as they are.
     */
    private void reencryptFile(PrivacyProtectionInfo info, File target) {
        if (!target.exists()) return;

        synchronized (target) {
            /* file header info */
            List<File> fileList = new ArrayList<File>();
            HashMap<String, String> encrypFileInfoMap = PrivacyFileCrypter.readPrivacyHeader(target);
            if(encrypFileInfoMap==null)
                return;
            if (!encrypFileInfoMap.get("password").equals(password.mPassword)) {
                int originPasswordLength = encrypFileInfoMap.get("password").length();
                String originHead = encrypFileInfoMap.get("info");
                // The slicing implies a header of 7 leading characters, a three-digit password
                // length, the password, then the rest. With old password "1234" the rest starts at
                // 4 + 10 = 14 (7 + 3 + 4); new password "abcdef" yields prefix + "006" + "abcdef"
                // + rest.
                String newHead = originHead.substring(0, 7)
                        + PrivacyFileCrypter.padThreeDigits(password.mPassword.length())
                        + password.mPassword
                        + originHead.substring(originPasswordLength + 10, originHead.length());
                try {
                    // Writes to a temporary sibling first, so the original stays intact until the
                    // copy is complete.
                    File newprivacyFile  = new File(target.getParent() + File.separator + "file_" + System.currentTimeMillis());
                    RandomAccessFile oldfile = new RandomAccessFile(target, "rw");
                    oldfile.seek(0);
                    // Positions the reader just past the old header, so only the payload is copied
                    // after the new header.
                    oldfile.skipBytes(originHead.length());

                    boolean hasData = false;
                    FileOutputStream newOutStream = new FileOutputStream(newprivacyFile);
                    newOutStream.write(newHead.getBytes());
                    byte[] buf = new byte[1024];
                    int offset;
                    while ((offset = oldfile.read(buf)) != -1) {
                        newOutStream.write(buf, 0, offset);
                        hasData = true;
                    }
                    // The original is deleted only after at least one payload byte was copied;
                    // with an empty payload it is kept.
                    if (hasData) {
                        IoUtils.closeQuietly(oldfile);
                        IoUtils.closeQuietly(newOutStream);
                        //delete the old file once its data has been copied
                        target.delete();
                    }
                    if (newprivacyFile.renameTo(target)) {
                        listener.onFileChanged();
                    } else {
                        // A failed rename leaves the new file beside the original; it is handed to
                        // onFilesUpdated so the caller can deal with it.
                        fileList.add(newprivacyFile);
                        listener.onFileError();
                    }
                    listener.onFilesUpdated(fileList, password);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void run() {
        try {
            // Any exception ends the whole loop, so records after a failing one are not rewritten.
            ArrayList<PrivacyProtectionInfo> list = dao.queryPrivacyInfoByPassword(password);
            for (PrivacyProtectionInfo info : list) {
            	// update the encrypted file
            	reencryptFile(info, new File(info.mDecodeFile));

            	// update the thumbnail file
            	if (info.mDef3 != null) {
            		// mDef3 holds the thumbnail path when one exists; that file carries the same
            		// header layout and needs the same password rewrite.
            		reencryptFile(info, new File(info.mDef3));
            	}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
