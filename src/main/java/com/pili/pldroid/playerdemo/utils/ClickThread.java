package com.pili.pldroid.playerdemo.utils;

/**
 * Debounce for key and focus repeats: run it on its own thread; it fires the callback once,
 * delayTime() after the last lastClickTime. isCiickRun stays true while it waits, so callers
 * only push lastClickTime forward; clearing it ends the wait without firing.
 */
public class ClickThread implements Runnable {

    public interface Callback {
        void onExecute();
    }

    public volatile boolean isCiickRun = true;
    public volatile long lastClickTime = System.currentTimeMillis();
    private Callback callback;

    public ClickThread(Callback callback) {
        this.callback = callback;
    }

    /**
     * Quiet time in milliseconds before the callback fires.
     */
    protected long delayTime() {
        return 500;
    }

    @Override
    public void run() {
        long wait;
        while (isCiickRun && (wait = lastClickTime + delayTime() - System.currentTimeMillis()) > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (isCiickRun) {
            isCiickRun = false;
            if (callback != null) callback.onExecute();
        }
    }
}
