package com.jalnerel.mobilecare.clean.booster.taskkill.helper;

/**
 * Declares no members; it is an empty final class.
 */
public final class TaskKillConstants {
}
