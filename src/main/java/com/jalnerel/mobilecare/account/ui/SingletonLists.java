/*
 * Wraps one non-null element in a read-only list. A null element throws NullPointerException.
 */
package com.jalnerel.mobilecare.account.ui;

import java.util.List;

public final class SingletonLists {

  public static List ofSingle(Object element) {
    return ImmutableLists.copyOf(new Object[]{element});
  }

}
