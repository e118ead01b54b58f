/*
 * Empty subclass of PrivacyPasswordVerifyActivity that the contact and message hiding screens
 * extend.
 */
package com.jalnerel.mobilecare.slidemenu.pl.activity;

public class BaseContactAndSMSActivity extends PrivacyPasswordVerifyActivity {

}
