package com.jalnerel.mobilecare.slidemenu.privacyadvisor.ui;

//Stub
public final class PrivacyAdvisorStub {
}
