package com.zalrenia.mitu.photup.tasks;

import android.os.Process;

/**
 * A job for the app's executors: it runs at background priority, and can see whether its Future
 * was cancelled while it ran.
 */
public abstract class PhotupThreadRunnable implements Runnable {

    @Override
    public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        runImpl();
    }

    public abstract void runImpl();

    /**
     * True once the job was interrupted, e.g. by Future.cancel(true).
     */
    protected boolean isInterrupted() {
        return Thread.currentThread().isInterrupted();
    }
}
