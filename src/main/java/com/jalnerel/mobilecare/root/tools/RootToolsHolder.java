/*
 * Declares no members; the class body is empty.
 */
package com.jalnerel.mobilecare.root.tools;

public final class RootToolsHolder {

}
