// Stand-in (stubs/) for the promotion library's package registry: it keeps the package names it
// is given and reaches no server.
package com.banana.lib;

import android.content.Context;

public class CoreService {
    public static String packageName;
    public static String callRecorderPackageName;

    public static void initPackageName(Context context) {
        packageName = context.getPackageName();
    }

    public static void initCallRecorderPackageName(Context context) {
        callRecorderPackageName = context.getPackageName();
    }
}
