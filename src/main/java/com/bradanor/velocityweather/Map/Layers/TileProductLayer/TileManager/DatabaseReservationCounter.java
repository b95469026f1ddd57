package com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileManager;

/**
 * Counts the users of a database so that it is closed only once the last one is done: reserve
 * gives null after close has begun, and close waits for every reservation to be released.
 */
class DatabaseReservationCounter {
    private int count;
    private boolean closed;

    synchronized Reservation reserve() {
        if (closed) return null;
        count++;
        return new Reservation();
    }

    /**
     * Blocks until all reservations are released.
     */
    synchronized void close() {
        closed = true;
        while (count > 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private synchronized void release() {
        count--;
        notifyAll();
    }

    class Reservation {
        private boolean released;

        /**
         * Releasing twice counts once.
         */
        void release() {
            if (!released) {
                released = true;
                DatabaseReservationCounter.this.release();
            }
        }
    }
}
