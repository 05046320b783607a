/*
 * Stand-in for the Walle channel reader, which no registry here serves. The APKs built here carry
 * no channel block, so it answers the default it is given, as the reader does for such an APK.
 */
package com.meituan.android.walle;

import android.content.Context;

public class WalleChannelReader {
    public static String getChannel(Context context, String defaultChannel) {
        return defaultChannel;
    }
}
