/*
 * Declares an empty final class with no declared fields or methods.
 */
package com.jalnerel.mobilecare.framework.util.process.models;

public final class ProcModelC {
}
