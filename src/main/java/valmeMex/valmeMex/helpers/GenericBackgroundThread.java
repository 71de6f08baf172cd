/*
 * Runs posted jobs one at a time on a single dedicated thread. postWork adds to a locked queue,
 * and the thread drains it in batches, runs each job, then sleeps 100 ms before checking again.
 * The thread starts in the constructor and its loop never exits, so each instance, including the
 * shared one from getInstance, keeps its own running thread.
 */
package valmeMex.valmeMex.helpers;

import java.util.ArrayDeque;
import java.util.Queue;

import valmeMex.valmeMex.util.RunnableEx;

public class GenericBackgroundThread {

    private static GenericBackgroundThread instance;
    private final Object queueLock = new Object();
    private Queue<RunnableEx> jobs = new ArrayDeque<>();
    private Thread backgroundThread;

    public GenericBackgroundThread() {
        this.backgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                GenericBackgroundThread.this.threadWork();
            }
        });
        backgroundThread.start();
    }

    synchronized public static GenericBackgroundThread getInstance() {
        if (instance == null)
            instance = new GenericBackgroundThread();
        return instance;
    }

    private void threadWork() {
        while (true) {
            Queue<RunnableEx> jobsToWork = new ArrayDeque<RunnableEx>();
            // copy jobs to read thread
            synchronized (queueLock) {
                while (!jobs.isEmpty())
                    jobsToWork.add(jobs.poll());
            }
            // work on queue
            while (!jobsToWork.isEmpty()) {
                // A failing job is logged and skipped, and the later jobs in the batch still run.
                try {
                    jobsToWork.poll().run();
                } catch (Exception e) {
                    Logger.logDebugException("failed to execute background job", e);
                }
            }
            try {
                // sleep for a bit to avoid burning CPU
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt is only logged and the loop continues. Jobs posted during a batch
                // wait for the next pass.
                Logger.logDebugException("background thread exited", e);
            }
        }
    }

    public void postWork(RunnableEx work) {
        synchronized (queueLock) {
            jobs.add(work);
        }
    }
}
