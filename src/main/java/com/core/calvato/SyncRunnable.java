package com.core.calvato;

import com.badlogic.gdx.Gdx;

/**
 * Wraps a Runnable so another thread can block until it has run, for example after posting it to
 * the render thread.
 */
public class SyncRunnable implements Runnable {
    /**
     * The Runnable to execute
     */
    private final Runnable target;

    /**
     * Whether we have already executed
     */
    private boolean complete;

    /**
     * Construct a new SyncRunnable
     * @param target the Runnable to execute
     */
    public SyncRunnable(Runnable target) {
        this.target = target;
    }

    /**
     * Executes the target Runnable
     */
    @Override
    public void run() {
        try {
            target.run();
        } finally {
            // The flag is set even if target throws, so waiters do not block forever.
            synchronized (this) {
                complete = true;
                notifyAll();
            }
        }
    }

    /**
     * Blocks execution until run() has completed.
     * Returns instantly if this has already happened.
     */
    public void waitForComplete() {
        synchronized (this) {
            while (!this.complete) {
                try {
                    // The loop guards against spurious wakeups. An interrupt is logged and the
                    // wait continues, so this method never returns early.
                    wait();
                } catch (InterruptedException e) {
                    Gdx.app.log("SyncRunnable Exception",e.getMessage());
                }
            }
        }
    }
}
