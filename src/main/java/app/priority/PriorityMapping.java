/*
 * Converts datatransport Priority values to small int codes and back, using two static tables
 * filled once when the class loads: DEFAULT to 0, VERY_LOW to 1, HIGHEST to 2. The reverse
 * SparseArray is built from the forward HashMap, so a new pair needs adding only to
 * valueByPriority before the loop.
 */
package app.priority;

import android.util.SparseArray;

import c.m0_2;

import com.google.android.datatransport.Priority;

import java.util.HashMap;
import java.util.Iterator;

public final class PriorityMapping {
    private static SparseArray<Priority> priorityByValue;
    private static HashMap<Priority, Integer> valueByPriority;

    static {
        valueByPriority = new HashMap<>();
        priorityByValue = new SparseArray<>();
        valueByPriority.put(Priority.DEFAULT, Integer.valueOf(0));
        valueByPriority.put(Priority.VERY_LOW, Integer.valueOf(1));
        valueByPriority.put(Priority.HIGHEST, Integer.valueOf(2));
        // HashMap iteration order is unspecified, so codes may arrive unsorted; SparseArray.append
        // still handles this by falling back to a sorted insert.
        Iterator<Priority> it = valueByPriority.keySet().iterator();
        while (it.hasNext()) {
            Priority priority = it.next();
            priorityByValue.append(valueByPriority.get(priority).intValue(), priority);
        }
    }

    public static int priorityToValue(@m0_2 Priority priority) {
        Integer value = valueByPriority.get(priority);
        if (value != null) {
            return value.intValue();
        }
        // A null priority ends here too, because HashMap.get(null) returns null when no null key
        // was stored.
        throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
    }

    @m0_2
    public static Priority valueToPriority(int i) {
        Priority priority = priorityByValue.get(i);
        if (priority != null) {
            return priority;
        }
        // Any int other than 0, 1 or 2, for example 3 or -1, lands here.
        throw new IllegalArgumentException("Unknown Priority for value " + i);
    }
}
