/*
 * Collects what a running frame sequence needs: a destination for each produced image, a
 * destination for exceptions, a cancellation flag, a cleanup action, a source for the current
 * frame size and the pause between frames. The wrappers for the consumers, the cleanup action and
 * the flag do nothing when their target is null. The flag is kept by reference, so setHasToCancel
 * is seen by every holder of the same AtomicBoolean, and any outside change to it is seen here.
 */
package com.daldavia.applications.libmorphing.frames.context;

import com.daldavia.libgeometry.types.GeometricRectangle;

import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class FrameSequenceContext {
    protected Consumer<BufferedImage> bufferedImageConsumer;
    protected Consumer<Exception> exceptionConsumer;
    /**
     * May be null; then hasToCancel() always reports false and setHasToCancel is ignored.
     */
    protected AtomicBoolean hasToCancel;
    protected Runnable releaseResourcesFunction;
    protected Supplier<GeometricRectangle> frameSizeSupplier;
    protected int delayMsBetweenFrames;

    public FrameSequenceContext(Consumer<BufferedImage> bufferedImageConsumer, Consumer<Exception> exceptionConsumer,
                                AtomicBoolean hasToCancel, Runnable releaseResourcesFunction,
                                Supplier<GeometricRectangle> frameSizeSupplier, int delayMsBetweenFrames) {
        this.bufferedImageConsumer = bufferedImageConsumer;
        this.exceptionConsumer = exceptionConsumer;
        this.hasToCancel = hasToCancel;
        this.releaseResourcesFunction = releaseResourcesFunction;
        this.frameSizeSupplier = frameSizeSupplier;
        this.delayMsBetweenFrames = delayMsBetweenFrames;
    }

    public void setExceptionConsumer(Consumer<Exception> exceptionConsumer) {
        this.exceptionConsumer = exceptionConsumer;
    }

    public void setHasToCancel(boolean value) {
        if ( hasToCancel != null )
            hasToCancel.set(value);
    }

    /**
     * Hands out the same instance, not a snapshot, so a caller such as createFrame can poll it
     * while drawing and notice a later cancellation.
     */
    public AtomicBoolean getHasToCancelRef() {
        return(hasToCancel);
    }

    public boolean hasToCancel() {
        boolean result = false;
        if ( hasToCancel != null )
            result = hasToCancel.get();

        return(result);
    }

    public int getDelayMsBetweenFrames() {
        return(delayMsBetweenFrames);
    }

    /**
     * Unlike the other wrappers there is no null check, so a null supplier makes this throw
     * NullPointerException.
     */
    public GeometricRectangle getFrameSize() {
        return( frameSizeSupplier.get() );
    }

    public void releaseResources() {
        if (releaseResourcesFunction != null)
            releaseResourcesFunction.run();
    }

    public void processBufferedImage(BufferedImage image) {
        if ( bufferedImageConsumer != null )
            bufferedImageConsumer.accept(image);
    }

    public void processException(Exception ex) {
        if ( exceptionConsumer != null )
            exceptionConsumer.accept(ex);
    }
}
