/*
 * Copies an array into a read-only list, rejecting null elements with NullPointerException; later
 * changes to the array don't reach the list.
 */
package com.jalnerel.mobilecare.account.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class ImmutableLists {

  /**
   * 集合工具类
   */
  public static List copyOf(Object[] objects) {
    List<Object> elements = new ArrayList<>(objects.length);
    for (Object object : objects) {
      // An empty array gives an empty list. The first null element stops the copy by throwing.
      elements.add(Objects.requireNonNull(object));
    }
    return Collections.unmodifiableList(elements);
  }

}
