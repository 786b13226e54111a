/*
 * The constructor reads the whole GIF once. start checks the read status and launches one daemon
 * thread that steps through the frames. stop, from any thread, clears the shared volatile flag and
 * interrupts the thread's sleep. The thread clears the flag itself when the loops run out, so
 * isAnimating turns false and start may be called again.
 */
package com.quadavan.push.internal;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

/**
 * Plays a GIF on its own thread, handing each frame to updateFrame. Frames are decoded by Glide's
 * gifdecoder. The GIF's own loop count is kept (no loop extension = played once); stop() ends it.
 */
public abstract class GifDecoder {

    private final StandardGifDecoder decoder;
    private volatile boolean running;
    private Thread thread;

    public GifDecoder(byte[] gifData) {
        decoder = new StandardGifDecoder(new BitmapProvider());
        decoder.read(gifData);
    }

    /**
     * Called on the decoding thread, not the main one; frameDelay is in milliseconds.
     */
    protected abstract void updateFrame(int frameIndex, Bitmap frame, int frameDelay, int frameCount);

    public synchronized void start() {
        if (running) {
            return;
        }
        final int frameCount = decoder.getFrameCount();
        // A failed read or a GIF with no frames leaves start without effect, so updateFrame is
        // never called.
        if (decoder.getStatus() != StandardGifDecoder.STATUS_OK || frameCount == 0) {
            return;
        }
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int loops = decoder.getTotalIterationCount();
                // With a count of 2, every frame is shown twice; the forever value loops until
                // stop.
                for (int loop = 0; running && (loops == StandardGifDecoder.TOTAL_ITERATION_COUNT_FOREVER
                        || loop < loops); loop++) {
                    for (int index = 0; running && index < frameCount; index++) {
                        decoder.advance();
                        Bitmap frame = decoder.getNextFrame();
                        int delay = decoder.getDelay(decoder.getCurrentFrameIndex());
                        // running is read again so that no frame goes out after stop.
                        if (frame != null && running) {
                            updateFrame(decoder.getCurrentFrameIndex(), frame, delay, frameCount);
                        }
                        try {
                            // A delay of 0 waits 20 ms and a delay of 100 waits 100 ms, which
                            // bounds the frame rate.
                            Thread.sleep(Math.max(delay, 20));
                        } catch (InterruptedException e) {
                            running = false;
                        }
                    }
                }
                running = false;
            }
        }, "GifNotification");
        thread.setDaemon(true);
        thread.start();
    }

    public boolean isAnimating() {
        return running;
    }

    public synchronized void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Every buffer is a fresh allocation and release keeps nothing, so the garbage collector frees
     * them.
     */
    private static class BitmapProvider implements com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}
