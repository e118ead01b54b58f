/*
 * Wraps a list of CleanResult items and a total, which are set separately, so total need not equal
 * the list size.
 */
package cleanresult;

import java.util.List;

public class CleanResultResponse {

    private int total;
    private List<CleanResult> items;

    public List<CleanResult> getItems() {
        return items;
    }

    public int getTotal() {
        return total;
    }

    public void setItems(List<CleanResult> items) {
        this.items = items;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
