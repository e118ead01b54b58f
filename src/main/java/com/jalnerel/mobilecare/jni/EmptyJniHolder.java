/*
 * Declares a class that has no fields, methods or constructors of its own.
 */
package com.jalnerel.mobilecare.jni;

public class EmptyJniHolder {
}
