package com.fenmenia.motor;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/**
 * Copia rectángulos de píxeles repartiendo las filas entre un puñado de
 * hilos fijos del programa.
 *
 * Nada dibuja: cada hilo copia filas de int[] con System.arraycopy, no se
 * asigna memoria en el ciclo, y el que llama también copia. Si los hilos
 * se atrasan, el que llama hace todo solo.
 */
final class PixelCopier {

    /** Tandas parejas y cortas: a un hilo lento le toca poco y el resto sigue. */
    private static final int ROWS_PER_CLAIM = 32;

    private final Thread[] workers;
    private volatile CopyJob job;

    PixelCopier(int workers) {
        // Negative counts become zero helpers; then every copy runs on the caller alone.
        this.workers = new Thread[Math.max(0, workers)];
        for (int idx = 0; idx < this.workers.length; idx++) {
            Thread worker = new Thread(() -> {
                CopyJob seen = null;
                for (;;) {
                    CopyJob current = job;
                    // park can return without an unpark, so the job is checked again on every
                    // wake; seen keeps a worker from rerunning a job it already handled.
                    if (current == null || current == seen) {
                        // An unpark that arrives before park leaves a permit, so a job published
                        // just before parking is not missed.
                        LockSupport.park(this);
                        continue;
                    }
                    seen = current;
                    try {
                        current.copyRows();
                    } catch (RuntimeException ignored) {
                    }
                }
            }, "copiador-" + (idx + 1));
            worker.setDaemon(true);
            worker.start();
            this.workers[idx] = worker;
        }
    }

    /**
     * Cuántos hilos auxiliares usar: dos con 8 núcleos o más, uno con 4 o
     * más, ninguno si no.
     */
    static int workerCount() {
        // E.g. 6 cores give one helper, 2 cores give none.
        int cores = Runtime.getRuntime().availableProcessors();
        if (cores >= 8) {
            return 2;
        }
        return cores >= 4 ? 1 : 0;
    }

    /**
     * Copia un rectángulo width x rows desde src hasta dst (filas de
     * 'stride' ints, origen y destino por separado). Vuelve cuando todo
     * terminó; el resultado es idéntico al de un System.arraycopy fila a
     * fila.
     */
    void copy(int[] src, int srcStride, int srcX, int srcY,
            int[] dst, int dstStride, int dstX, int dstY, int width, int rows) {
        if (width <= 0 || rows <= 0) {
            return;
        }
        CopyJob others = new CopyJob(src, srcStride, srcX, srcY, dst, dstStride, dstX, dstY, width, rows);
        // Las tareas chicas las hace sólo el que llama: repartirlas costaría
        // más de lo que ahorra.
        boolean worthIt = workers.length > 0 && width * (long) rows >= 400_000
                && rows >= ROWS_PER_CLAIM * 4;
        if (worthIt) {
            job = others;
            for (Thread worker : workers) {
                LockSupport.unpark(worker);
            }
        }
        // The caller always copies too, so the job finishes even if no helper ever wakes.
        others.copyRows();
        // Safe to wait on: a helper raises active before claiming rows, and once the caller has
        // run out of rows a late helper finds none left.
        while (others.active.get() != 0) {
            ImageSupport.spinWait();
        }
        if (others.failure != null) {
            throw others.failure;
        }
    }

    private static final class CopyJob {
        final int[] src;
        final int[] dst;
        final int srcStride;
        final int srcX;
        final int srcY;
        final int dstStride;
        final int dstX;
        final int dstY;
        final int width;
        final int rows;
        /**
         * Shared claim cursor; it can run past rows, and any claim at or beyond rows ends that
         * thread's loop.
         */
        final AtomicInteger nextRow = new AtomicInteger();
        final AtomicInteger active = new AtomicInteger();
        volatile RuntimeException failure;

        CopyJob(int[] src, int srcStride, int srcX, int srcY,
                int[] dst, int dstStride, int dstX, int dstY, int width, int rows) {
            this.src = src;
            this.srcStride = srcStride;
            this.srcX = srcX;
            this.srcY = srcY;
            this.dst = dst;
            this.dstStride = dstStride;
            this.dstX = dstX;
            this.dstY = dstY;
            this.width = width;
            this.rows = rows;
        }

        /**
         * Toma filas de a ROWS_PER_CLAIM y las copia hasta que no quedan.
         * Lo pueden llamar a la vez el que llama a copiar y los auxiliares.
         */
        void copyRows() {
            active.incrementAndGet();
            try {
                for (;;) {
                    // Each claim hands out a disjoint block of rows, so no two threads write the
                    // same destination row.
                    final int fromRow = nextRow.getAndAdd(ROWS_PER_CLAIM);
                    if (fromRow >= rows) {
                        return;
                    }
                    int toRow = Math.min(rows, fromRow + ROWS_PER_CLAIM);
                    for (int rowIdx = fromRow; rowIdx < toRow; rowIdx++) {
                        System.arraycopy(src, (srcY + rowIdx) * srcStride + srcX,
                                dst, (dstY + rowIdx) * dstStride + dstX, width);
                    }
                }
            } catch (RuntimeException e) {
                if (failure == null) {
                    failure = e;
                }
                throw e;
            } finally {
                active.decrementAndGet();
            }
        }
    }
}
