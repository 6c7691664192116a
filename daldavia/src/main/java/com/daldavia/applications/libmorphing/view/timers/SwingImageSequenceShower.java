/*
 * Bounded frame queue that a Swing Timer drains, passing one BufferedImage per tick to a consumer.
 * Producers call addImage, which blocks under the inherited lock while the queue holds
 * MAX_NUM_OF_STORED_ELEMS images. It wakes when a tick removes an image or when stopping is
 * requested. Each tick runs under the same lock. On an empty queue the tick rearms the timer with
 * a 15 ms delay; otherwise it delivers the head and rearms with the frame interval. hasToStop sets
 * the stop flag, wakes any waiting producer and stops the timer.
 */
package com.daldavia.applications.libmorphing.view.timers;

import com.daldavia.general.threads.LockAndConditionOwner;

import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.swing.Timer;

public class SwingImageSequenceShower extends LockAndConditionOwner
{
	protected static int MAX_NUM_OF_STORED_ELEMS = 25;

	protected static final int NUM_CONDITIONS = 1;

	protected static final int WAITING_FOR_ROOM = 0;

	protected Timer _timer;

	protected LinkedList<BufferedImage> _list;
	protected Consumer<BufferedImage> _consumer;

	protected int _msBetweenFrames;

	protected boolean _hasToStop = false;

	protected AtomicInteger count = new AtomicInteger(0);

	public SwingImageSequenceShower( Consumer<BufferedImage> consumer,
									int msBetweenFrames ) {
		_list = new LinkedList<>();
		_msBetweenFrames = msBetweenFrames;
		_consumer = consumer;
		// javax.swing.Timer fires on the event dispatch thread, so the consumer runs there.
		_timer = new Timer(_msBetweenFrames, e -> { showImage(); });
		_timer.start();
		init();
	}

	protected void showImage() {
		lockProcedure( this::showImageInternal );
	}

	protected void showImageInternal() {
		if( ! _hasToStop && _list.isEmpty() ) {
			_timer.setDelay(15);
			_timer.start();
		} else if( ! _hasToStop && ! _list.isEmpty() ) {
			_consumer.accept( _list.removeFirst() );
			_timer.setDelay(_msBetweenFrames);
			_timer.start();
			ifHasWaitersSignal( WAITING_FOR_ROOM );
		}
	}

	protected boolean canAdd() {
		return( _list.size() < MAX_NUM_OF_STORED_ELEMS);
	}

	public void addImage( BufferedImage image ) {
		lockProcedure( () -> addImageInternal(image) );
	}

	protected void addImageInternal( BufferedImage image ) {
		while( ! _hasToStop && ! canAdd() ) {
			try {
				// Bounded wait of 100, after which the loop rechecks the stop flag and the free
				// room.
				awaitInterrupted(WAITING_FOR_ROOM, 100);
			} catch(Exception ex) {
				_hasToStop = true;
				break;
			}
		}

		// Checked again because the loop also exits on stop or an exception. Once stopped, the
		// image is dropped.
		if( ! _hasToStop && canAdd() ) {
			_list.add( image );
		}
	}

	public void hasToStop() {
		lockProcedure( this::hasToStopInternal );
	}

	protected void hasToStopInternal() {
		_hasToStop = true;
		ifHasWaitersSignal( WAITING_FOR_ROOM );
		_timer.stop();
	}

	@Override
	protected int getNumConditionsForLock() {
		return( NUM_CONDITIONS );
	}
}
