/*
 * Stand-in for com.crashlytics.android.Crashlytics (Crashlytics crash reporting, a service that is not
 * rebuilt): the kit handed to Fabric.with.
 */
package com.crashlytics.android;

public class Crashlytics {
}
