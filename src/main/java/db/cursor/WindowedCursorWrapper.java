/*
 * Wraps a cursor while giving direct access to the CursorWindow of the AbstractWindowedCursor
 * found beneath its wrapper layers. The constructor finds that core cursor once. After that, the
 * window methods, onMove and getWrappedCursor go straight to it, while other Cursor calls still
 * pass through the delegate given to super.
 */
package db.cursor;

import android.database.AbstractWindowedCursor;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A CursorWrapper that exposes the underlying Cursor's CursorWindow.
 */
@Keep
public class WindowedCursorWrapper extends CursorWrapper implements CrossProcessCursor {

    private AbstractWindowedCursor windowedCursor;

    @Keep
    public WindowedCursorWrapper(@NonNull final Cursor delegate) {
        super(delegate);

        // First let's try and drill down from wrappers to get to the core AbstractWindowedCursor
        Cursor target = delegate;
        // Peels off at most ten wrapper layers. A deeper chain still ends on a CursorWrapper and
        // so fails the check below with IllegalArgumentException.
        for (int i = 0; i < 10 && target instanceof CursorWrapper; i++) {
            target = ((CursorWrapper) target).getWrappedCursor();
        }

        if (target instanceof AbstractWindowedCursor) {
            this.windowedCursor = (AbstractWindowedCursor) target;
        } else {
            throw new IllegalArgumentException("Unknown type: " + target.getClass().getName());
        }
    }

    @Keep
    public void applyWindow(@Nullable final CursorWindow w) {
        windowedCursor.setWindow(w);
    }

    @Override
    @Keep
    public void fillWindow(final int i, @NonNull final CursorWindow cursorWindow) {
        windowedCursor.fillWindow(i, cursorWindow);
    }

    @Override
    @Nullable
    @Keep
    public CursorWindow getWindow() {
        return windowedCursor.getWindow();
    }

    @NonNull
    @Override
    public final Cursor getWrappedCursor() {
        // Returns the core cursor rather than the delegate, so code that unwraps this skips any
        // intermediate wrappers.
        return windowedCursor;
    }

    @Override
    public final boolean onMove(int oldPosition, int newPosition) {
        return windowedCursor.onMove(oldPosition, newPosition);
    }
}
