package com.zalrenia.mitu.photup.tasks;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the worker threads of the app's executors, named after their use.
 */
public class PhotupThreadFactory implements ThreadFactory {

    private final String mThreadName;

    public PhotupThreadFactory() {
        this("photup_thread");
    }

    public PhotupThreadFactory(String threadName) {
        mThreadName = threadName;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, mThreadName);
    }
}
