package com.game.core;

import android.os.Environment;
import android.os.StatFs;

/**
 * Device queries for the game's Lua side.
 */
public class ApiForCocos2d {
    private static ApiForCocos2d instance;

    public static ApiForCocos2d getInstance() {
        if (instance == null) {
            instance = new ApiForCocos2d();
        }
        return instance;
    }

    /**
     * Free space of the device's storage, in MB.
     */
    public long freeSpace() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes() / (1024 * 1024);
    }

    /**
     * Total space of the device's storage, in MB.
     */
    public long totalSpace() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes() / (1024 * 1024);
    }
}
