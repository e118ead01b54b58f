/*
 * Declares an empty final class with no fields or methods.
 */
package com.jalnerel.mobilecare.clean.booster.soltezo.ui;

public final class SolteZoUi {

}
