package com.daldavia.general.executor.worker;

import com.daldavia.general.ExecutionFunctions;
import com.daldavia.general.executor.ExecutorInterface;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pool ("pull") of daemon worker threads running queued functions. Adding a function blocks while
 * the queue is full. ExecutorInterface and non-stoppable executors run on threads of their own, so
 * a long-lived one never takes a worker from the queued functions.
 */
public class PullOfExecutorWorkers {
    private static final Logger LOGGER = LoggerFactory.getLogger(PullOfExecutorWorkers.class);

    protected String _name;
    protected int _numThreads = 1;
    protected BlockingQueue<Runnable> _pending;
    protected List<ExecutorInterface> _runningExecutors = new CopyOnWriteArrayList<>();
    protected AtomicInteger _threadCount = new AtomicInteger();
    protected List<Thread> _threads = new CopyOnWriteArrayList<>();

    public PullOfExecutorWorkers(String name) {
        _name = name;
    }

    public void init(int numThreads) {
        _numThreads = Math.max(1, numThreads);
    }

    public void setMaxNumberOfPendingExecutors(int max) {
        _pending = new LinkedBlockingQueue<>(Math.max(1, max));
    }

    public void start() {
        if (_pending == null)
            setMaxNumberOfPendingExecutors(_numThreads);
        for (int ii = 0; ii < _numThreads; ii++)
            startThread(this::work);
    }

    protected void startThread(Runnable runnable) {
        Thread thread = new Thread(runnable, _name + " " + _threadCount.incrementAndGet());
        thread.setDaemon(true);
        _threads.add(thread);
        thread.start();
    }

    protected void work() {
        while (true) {
            try {
                _pending.take().run();
            } catch (InterruptedException ex) {
                return;
            } catch (RuntimeException ex) {
                LOGGER.warn("Error in executor", ex);
            }
        }
    }

    /**
     * Runs function on a worker and passes its result to callback (null if it failed). Blocks while
     * the pending queue is full.
     */
    public <RR> void addPendingExecutor(ExecutionFunctions.UnsafeFunction<RR> function, Consumer<RR> callback) {
        try {
            _pending.put(() -> callback.accept(ExecutionFunctions.instance().safeFunctionExecution(function)));
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    public void addPendingExecutor(ExecutorInterface executor) {
        _runningExecutors.add(executor);
        startThread(() -> {
            try {
                executor.execute();
            } finally {
                _runningExecutors.remove(executor);
            }
        });
    }

    public void addPendingNonStopableExecutor(Runnable executor) {
        startThread(executor);
    }

    /**
     * Drops the queued functions and stops the running ExecutorInterface executors.
     */
    public void stopExecutors() {
        if (_pending != null)
            _pending.clear();
        for (ExecutorInterface executor : _runningExecutors)
            executor.stop();
    }

    /**
     * Stops the executors and ends every thread of the pool; it takes no more work.
     */
    public void stop() {
        stopExecutors();
        _threads.forEach(Thread::interrupt);
    }
}
