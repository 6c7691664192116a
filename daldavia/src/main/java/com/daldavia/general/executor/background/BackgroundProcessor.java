package com.daldavia.general.executor.background;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Runs one job at a time on a background thread and keeps its result. A new job cancels the
 * running one.
 */
public class BackgroundProcessor<T> {
    protected volatile T _resultElem;
    protected AtomicBoolean _hasToCancel = new AtomicBoolean();

    public T getResultElem() {
        return _resultElem;
    }

    public void setResultElem(T resultElem) {
        _resultElem = resultElem;
    }

    /**
     * producer gets the job's cancel flag. Unless cancelled, its result is stored and handed to
     * onDone, on the background thread.
     */
    public synchronized void process(Function<AtomicBoolean, T> producer, Consumer<T> onDone) {
        cancel();
        AtomicBoolean hasToCancel = new AtomicBoolean();
        _hasToCancel = hasToCancel;
        Thread thread = new Thread(() -> {
            T result = producer.apply(hasToCancel);
            if (!hasToCancel.get()) {
                setResultElem(result);
                onDone.accept(result);
            }
        }, "BackgroundProcessor");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void cancel() {
        _hasToCancel.set(true);
    }

    public synchronized void reset() {
        cancel();
        setResultElem(null);
    }
}
