/*
 * Posted to the main-thread handler, so the listener receives the http kilobyte count there rather
 * than on the loader's thread.
 */
package com.galvilor.core.download;

class FileScheduler$7$1 implements Runnable {

    final long value;

    final FileScheduler$7 callback;

    FileScheduler$7$1(final FileScheduler$7 callback, final long value) {
        super();
        this.callback = callback;
        this.value = value;
    }

    @Override
    public void run() {
        this.callback.scheduler.listener.onHttpDownloaded(this.value);
    }
}
