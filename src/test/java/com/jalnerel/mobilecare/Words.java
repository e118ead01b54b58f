package com.jalnerel.mobilecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

/** Words laid over the controls that have no text of their own. */
public final class Words {
    private Words() {
    }

    /** The word with the given id under page: its text, shown on one line, on its control's own edges. */
    public static TextView assertOn(String expected, View page, int wordId, int controlId) {
        TextView word = page.findViewById(wordId);
        View control = page.findViewById(controlId);
        assertEquals(expected, word.getText().toString());
        assertTrue(word.isShown() && word.getWidth() > 0 && word.getLineCount() == 1);
        assertEquals(edges(control), edges(word));
        return word;
    }

    private static String edges(View view) {
        return view.getLeft() + "," + view.getTop() + "," + view.getRight() + "," + view.getBottom();
    }
}
