/*
 * Immutable pair of a text label and an integer count, set once in the constructor and read
 * through getters.
 */
package util.pair;

import androidx.annotation.NonNull;

public final class LabelCount {
    /**
     * Label
     */
    private final String label;

    /**
     * Count
     */
    private final int count;

    /**
     * @param label 标签
     * @param count 数量
     */
    public LabelCount(@NonNull String label, int count) {
        // @NonNull is only an annotation; the label is stored without a null check.
        this.label = label;
        this.count = count;
    }

    public String getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }

}
