/*
 * Base for decoded replies: result stays -1 unless the reply sets it, and only 0 counts as
 * success.
 */
package com.jalnerel.mobilecare.framework.api;

public class BaseEntity {
    public int result=-1;
    public String type;
    public boolean isSuccess(){
        return result == 0;
    }
}
