/*
 * Final class with an empty body; it declares no constants.
 */
package com.jalnerel.mobilecare.message;

public final class MessageConstants {

}
