package com.bd.android.shared.fileaccess;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.documentfile.provider.DocumentFile;

import androidx.annotation.Nullable;

import com.bd.android.shared.asyncs.AsyncExecutor;
import com.bd.android.shared.asyncs.CallbackExecutorService;
import com.bd.android.shared.asyncs.ResultCallback;

import java.io.File;

/**
 * Abstract base class for SAF storage access on Android.
 * Handles file/tree permission requests and intent launching via {@link StorageAccessCallback}.
 * Subclasses implement the logic to check, request, and verify access.
 */
@SuppressWarnings("WeakerAccess")
public abstract class StorageAccess {
    /**
     * Set by requestAccess before any verification. isTreeUri and isTreeAccessible read it.
     */
    File pendingFile;
    protected Context context;
    /**
     * Static and shared by all instances. The most recently constructed subclass sets it (101
     * legacy, 102 scoped), and onActivityResult ignores every other code.
     */
    static int pendingRequestCode = -1;
    protected StorageAccessCallback callback;
    private CallbackExecutorService executor;

    /**
     * Requests access to a file using the system storage access intent.
     *
     * @param file     the file the app wants access to
     * @param callback callback to receive access granted/denied events
     */
    public abstract void requestAccess(File file, StorageAccessCallback callback);

    /**
     * Constructor.
     *
     * @param context the application context
     */
    StorageAccess(Context context) {
        this.context = context;
        executor = new AsyncExecutor();
    }

    /**
     * Verifies that the pendingFile is accessible inside the granted tree.
     * This method is blocking, run it on a background thread.
     *
     * @param uri the URI of the tree the user granted
     * @return true if access to the correct tree has been granted.
     */
    private boolean isTreeAccessible(Uri uri) {
        // Everything up to the last occurrence of extCardName is cut from the path, and the
        // remaining segments are walked from the root. Example: "/storage/X/Music/a.mp3" with "X"
        // gives "", "Music", "a.mp3", and the empty segment is skipped.
        DocumentFile root = DocumentFile.fromTreeUri(context, uri);
        DocumentFile parent = root;
        String extCardName = root.getName();

        String[] parts = pendingFile.getPath()
                .replaceFirst(".*" + extCardName, "")
                .split("/");
        for (String part : parts) {
            if (part.isEmpty()) continue;
            parent = parent.findFile(part);
        }
        // If no segment was walked, parent is still the root and the result is false, so the bare
        // root never counts as the file.
        if (parent.equals(root)) parent = null;

        return parent != null && parent.exists();
    }

    /**
     * Take the persistable permission for the granted URI.
     *
     * @param uri   the URI of the tree the user granted
     * @param flags the intent flags returned in onActivityResult
     */
    private void takePermission(Uri uri, int flags) {
        // Only the read and write bits are kept, since those are the only access modes this call
        // accepts.
        context.getContentResolver()
                .takePersistableUriPermission(uri, flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    }

    /**
     * Verifies if the selected URI points to a valid tree and notifies the callback asynchronously.
     *
     * @param uri the URI of the tree the user granted
     * @return true synchronously if syntactically correct (still needs verification of pendingFile prefix), false otherwise. The actual access is verified on a background thread and notified via the callback.
     */
    boolean verifyAndNotify(Uri uri) {

        // The synchronous check only compares names. The tree walk blocks, so it runs on the
        // executor.
        final boolean isValidTreeUri = isTreeUri(uri);

        if (isValidTreeUri) {
            executor.submitCallable(() -> isTreeAccessible(uri))
                    .attachCallback(new ResultCallback<Boolean>() {
                        @Override
                        public void onResult(@Nullable Boolean result, int errorCode) {

                            // A non-zero errorCode or a false result both count as denied. The
                            // callback runs on the main looper.
                            if (errorCode == 0 && result) {
                                callback.onAccessGranted();
                            } else {
                                callback.onAccessDenied();
                            }

                        }
                    }, Looper.getMainLooper());
        }

        // When false is returned, nothing is posted to the callback, so the caller must report
        // denial itself.
        return isValidTreeUri;
    }

    /**
     * Checks whether a given URI is a valid tree URI.
     *
     * @param uri the URI to check
     * @return true if the URI is the root of a tree whose name appears in the path of the pending file
     */
    boolean isTreeUri(Uri uri) {
        // Both conditions must hold: the pending path contains "/<name>/", and the encoded URI
        // path ends in "%3A", an encoded colon, as at a volume root.
        DocumentFile doc = DocumentFile.fromTreeUri(context, uri);
        String extCardUuid = doc.getName();

        return pendingFile.getPath().contains("/" + extCardUuid + "/")
                && uri.getEncodedPath().matches(".*%3A$");
    }

    /**
     * Deletes a file to check writability.
     *
     * @param file the file whose writability we want to check
     * @return true if the delete completed successfully.
     */
    boolean deleteFile(File file) {
        // Deletion is the writability probe, so a true result means the file no longer exists.
        return file.delete();
    }

    /**
     * Called when the user has responded to the storage access intent {@code requestAccess} launched by the {@link #callback}, verifying and notifying based on the result.
     * Simply forward the callback if the request code was valid for this request.
     *
     * @param requestCode the same int passed in the launched intent
     * @param resultCode  the result data passed by the user
     * @param data        the intent containing the result of the user's response (tree URI or nothing if denied)
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or arriving before a callback was stored, are
        // ignored.
        if (pendingRequestCode != requestCode || callback == null) return;

        if (resultCode == Activity.RESULT_OK) {
            // The permission is persisted before verification, so it stays even if the tree turns
            // out to be the wrong one.
            takePermission(data.getData(), data.getFlags());
            // A false result means no background check was started, so denial has to be sent from
            // here.
            if (!verifyAndNotify(data.getData())) callback.onAccessDenied();
        } else {
            callback.onAccessDenied();
        }
    }

}
