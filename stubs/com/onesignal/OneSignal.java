// Stand-in for the OneSignal push service SDK: it takes the set-up calls the app makes and
// registers nothing, as no push service can be reached here.
package com.onesignal;

import android.content.Context;

public class OneSignal {
    public enum LOG_LEVEL { NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE }

    /**
     * Both levels are ignored here, whereas OneSignal would log at them.
     */
    public static void setLogLevel(LOG_LEVEL logLevel, LOG_LEVEL visualLogLevel) {
    }

    public static void initWithContext(Context context) {
    }

    public static void setAppId(String appId) {
    }
}
