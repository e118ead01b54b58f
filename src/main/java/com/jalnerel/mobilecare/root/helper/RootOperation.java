/*
 * Each constant carries the flag RootLib receives as its operation argument.
 */
package com.jalnerel.mobilecare.root.helper;

public enum RootOperation {
    FS("-fs"),
    INSTALL("-install"),
    MOVE("-move"),
    UNINSTALL("-uninstall"),
    RM_SYSTEM("-rm_system");

    private String flag;

    RootOperation(String flag) {
        this.flag = flag;
    }

    public String getFlag() {
        return flag;
    }
}
