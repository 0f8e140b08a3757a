// Stand-in for Google Analytics' logger (com.google.android.gms.analytics.Logger).
package com.google.android.gms.analytics;

public interface Logger {
    void setLogLevel(int level);

    class LogLevel {
        public static final int VERBOSE = 0;
    }
}
