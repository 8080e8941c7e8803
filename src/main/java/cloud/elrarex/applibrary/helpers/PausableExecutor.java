/*
 * Runs submitted tasks one at a time on a single worker thread and pauses that thread by queueing
 * a task that blocks on a one-shot latch until resume counts it down. Because the blocking task
 * joins the same first-in-first-out queue, a pause takes effect only after the tasks already
 * queued have run, and tasks added later wait behind it.
 */
package cloud.elrarex.applibrary.helpers;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A pausable/resumable executor service
 */

public class PausableExecutor
{
    /**
     * Volatile so that isPaused sees the flag set by pause, resume or the worker thread after an
     * interrupt without taking the lock.
     */
    private volatile boolean mIsPaused;
    private ExecutorService mExecutor;
    /**
     * A new latch with a count of one is created for each pause and kept after resume, so a second
     * resume counts down a latch that is already released, which has no effect.
     */
    private CountDownLatch mCountDownLatch;

    public PausableExecutor()
    {
        mExecutor  = Executors.newSingleThreadExecutor();
    }

    public void addTask(Runnable task)
    {
        mExecutor.execute(task);
    }

    /**
     * Resume the current task if paused
     */
    public synchronized void resume()
    {
        // Before the first pause the latch is null, so resume does nothing.
        if(mCountDownLatch != null)
        {
            mIsPaused = false;
            mCountDownLatch.countDown();
        }
    }

    /**
     * Pause the current task
     */
    public synchronized void pause()
    {
        // This guard stops a second blocking task from being queued while one is already pending.
        if (mIsPaused)
        { return; }

        mIsPaused = true;
        mCountDownLatch = new CountDownLatch(1);
        // Blocks the single worker thread until resume() releases the latch
        Runnable waitTask = new Runnable()
        {
            @Override
            public void run()
            {
                // Reads the field when the task runs, so it waits on the latch from the latest
                // pause.
                try { mCountDownLatch.await(); }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    // shutdownNow interrupts the worker, which ends the wait here and clears the
                    // paused flag.
                    mIsPaused = false;
                }
            }
        };

        mExecutor.execute(waitTask);
    }

    /**
     * A method to check if the current task is paused or not.
     * @return true if the executor is paused
     */
    public boolean isPaused()
    { return mIsPaused; }

    /**
     * Shutdown the executor
     */
    public void shutdownNow()
    {
        mExecutor.shutdownNow();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass())
            return false;
        PausableExecutor that = (PausableExecutor) o;
        return mIsPaused == that.mIsPaused
                && Objects.equals(mExecutor, that.mExecutor)
                && Objects.equals(mCountDownLatch, that.mCountDownLatch);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mIsPaused, mExecutor, mCountDownLatch);
    }

    @Override
    public String toString()
    {
        return "PausableExecutor{" +
                "mIsPaused=" + mIsPaused +
                ", mExecutor=" + mExecutor +
                ", mCountDownLatch=" + mCountDownLatch +
                '}';
    }
}
