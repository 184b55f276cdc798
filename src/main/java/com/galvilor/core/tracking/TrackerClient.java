package com.galvilor.core.tracking;

import java.io.File;

// holds the values that the tracker gives a peer; the caller sets them, nothing here talks to a tracker server
public class TrackerClient {

    private static long endSN;
    private static File cacheDir;

    public static long getEndSN() {
        return endSN;
    }

    public static void setEndSN(long sn) {
        endSN = sn;
    }

    public static File getCacheDir() {
        return cacheDir;
    }

    public static void setCacheDir(File dir) {
        cacheDir = dir;
    }
}
