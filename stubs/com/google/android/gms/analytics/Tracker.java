// Stand-in for a Google Analytics tracker, which no registry here serves: it sends nothing.
package com.google.android.gms.analytics;

public class Tracker {
}
