/*
 * Declares an empty constant holder with no members.
 */
package com.jalnerel.mobilecare.slidemenu.pl.services;

public final class ServiceConstants {}
