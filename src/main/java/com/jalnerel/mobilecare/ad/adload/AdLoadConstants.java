/*
 * Declares no members, and because it is final nothing can extend it.
 */
package com.jalnerel.mobilecare.ad.adload;

public final class AdLoadConstants {
}
