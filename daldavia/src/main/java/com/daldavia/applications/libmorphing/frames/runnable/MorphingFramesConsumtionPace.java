package com.daldavia.applications.libmorphing.frames.runnable;

import com.daldavia.applications.libmorphing.frames.MorphingFrame;
import com.daldavia.applications.libmorphing.frames.context.FrameSequenceContext;
import com.daldavia.general.executor.ExecutorInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Hands the frames, which producers finish in any order, to the context in index order
 * 0..numTotalFrames-1, waiting the context's delay between frames. A frame without image (failed or
 * cancelled) is skipped. It ends when every frame is out, or on cancel or stop.
 */
public class MorphingFramesConsumtionPace implements ExecutorInterface
{
  protected static final long POLL_MS = 100;

  protected FrameSequenceContext _frameSequenceContext;
  protected int _numTotalFrames;
  // Producers wait while their frame is this far ahead of the next one, so memory stays bounded.
  protected int _reorderWindowSize;

  protected Map<Integer, MorphingFrame> _bufferedFrames = new HashMap<>();
  protected int _nextIndex = 0;
  protected volatile boolean _hasToStop = false;
  protected CountDownLatch _endLatch = new CountDownLatch(1);

  public MorphingFramesConsumtionPace( FrameSequenceContext frameSequenceContext, int numTotalFrames, int numThreads ) {
    _frameSequenceContext = frameSequenceContext;
    _numTotalFrames = numTotalFrames;
    _reorderWindowSize = 2 * Math.max( 1, numThreads );
  }

  protected boolean hasToEnd() {
    return _hasToStop || _frameSequenceContext.hasToCancel();
  }

  // Must hold the monitor. Waits are short so cancellation is seen without a signal.
  protected void waitShortly() {
    try {
      wait( POLL_MS );
    } catch( InterruptedException ex ) {
      _hasToStop = true;
    }
  }

  public synchronized void addItemToBeConsumed( MorphingFrame frame ) {
    while( ( frame.getIndex() >= _nextIndex + _reorderWindowSize ) && ! hasToEnd() )
      waitShortly();

    _bufferedFrames.put( frame.getIndex(), frame );
    notifyAll();
  }

  protected synchronized MorphingFrame takeNextFrame() {
    MorphingFrame result;
    while( ( ( result = _bufferedFrames.remove( _nextIndex ) ) == null ) && ! hasToEnd() )
      waitShortly();

    if( result != null ) {
      _nextIndex++;
      notifyAll();
    }
    return result;
  }

  @Override
  public void execute() {
    try {
      boolean delivered = false;
      MorphingFrame frame;
      while( ( _nextIndex < _numTotalFrames ) && ( ( frame = takeNextFrame() ) != null ) ) {
        if( frame.getImage() != null ) {
          if( delivered )
            Thread.sleep( _frameSequenceContext.getDelayMsBetweenFrames() );
          if( hasToEnd() )
            break;
          _frameSequenceContext.processBufferedImage( frame.getImage() );
          delivered = true;
        }
      }
    } catch( InterruptedException ex ) {
      _hasToStop = true;
    } finally {
      // Only on cancel or stop: it drops the frames that the consumer still holds.
      if( hasToEnd() )
        _frameSequenceContext.releaseResources();
      _endLatch.countDown();
    }
  }

  @Override
  public void stop() {
    _hasToStop = true;
  }

  public void awaitEnd() {
    try {
      _endLatch.await();
    } catch( InterruptedException ex ) {
      Thread.currentThread().interrupt();
    }
  }
}
