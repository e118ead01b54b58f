/*
 * Hands out sequential int ids from a shared static counter, running 0 through 268435200 and then
 * wrapping back to 0.
 */
package com.jalnerel.mobilecare.framework.util;

public class IdGenerator {
    public static int counter = 0;
    
    public static int maxId = 268435201;
    public static int reservedId = 268435202;
    
    
    public static int nextId() {
        if (counter + 1 > 268435201) {
            counter = 0;
        }
        return counter++;
    }
}
