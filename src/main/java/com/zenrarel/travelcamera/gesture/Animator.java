package com.zenrarel.travelcamera.gesture;

/**
 * A thread that plays one Animation at a time on a view: each step updates the view, redraws it
 * and waits for the draw. It waits idle between animations until finish() ends it.
 */
public class Animator extends Thread {
    private final BaseGestureView view;
    private Animation animation;
    private boolean running = true;
    private boolean active = false;
    private long lastTime;

    public Animator(BaseGestureView view, String threadName) {
        super(threadName);
        this.view = view;
        // Never keeps the process alive on its own.
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (true) {
                synchronized (this) {
                    while (running && !active) {
                        wait();
                    }
                    if (!running) {
                        return;
                    }
                    long now = System.currentTimeMillis();
                    active = animation.update(view, now - lastTime);
                    lastTime = now;
                }
                view.redraw();
                view.waitForDraw(32);
            }
        } catch (InterruptedException e) {
            // ends the thread
        }
    }

    public synchronized void play(Animation animation) {
        this.animation = animation;
        lastTime = System.currentTimeMillis();
        active = true;
        notifyAll();
    }

    public synchronized void cancel() {
        active = false;
    }

    public synchronized void finish() {
        running = false;
        active = false;
        notifyAll();
    }
}
