/*
 * Buffers events from any thread in one bounded queue and, on a single consumer thread, moves them
 * in batches of up to five to a fixed pool of ten workers. Each worker sends its batch to the
 * bridge through HTTPClient. submit is the producer side; run is the consumer loop, which
 * ObvatorSensor starts. The only instance is the static singleton, so every caller shares the
 * queue and the pool.
 */
package com.obvator.iast.boot.sensor.context;

import com.obvator.iast.boot.sensor.events.Event;
import com.obvator.iast.boot.sensor.util.ObvatorLogger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * HTTPClient generator.
 */
public class EventConsumer implements Runnable {

	/**
	 * Capacity of the event queue; submit waits up to its timeout for space and then gives up,
	 * returning false.
	 */
	private static final int MAX_QUEUE = 30;
	private static final int CONSUMER_COUNT = 10;
	/**
	 * Maximum number of events taken for one HTTP request.
	 */
	private static final int PACKER_THRESHOLD = 5;

    	private final static EventConsumer INSTANCE = new EventConsumer();
    	private final BlockingQueue<Event> eventQueue = new LinkedBlockingDeque<Event>(MAX_QUEUE);
    	/**
    	 * Work queue for the pool; when its 50 slots are full the consumer loop leaves events in
    	 * eventQueue instead of submitting more work.
    	 */
    	private final BlockingQueue<Runnable> consumerQueue = new LinkedBlockingQueue<Runnable>(50);
    	private final ExecutorService executorService;

    private EventConsumer() {    	
    		// Core and maximum sizes are both 10 and the work queue is bounded, so at most 10
    		// requests run at once and 50 more wait.
    		executorService = new ThreadPoolExecutor(CONSUMER_COUNT, CONSUMER_COUNT,
	            0L, TimeUnit.MILLISECONDS,
	            consumerQueue);
	}

    public static EventConsumer getInstance() {
    	    return INSTANCE;
    }

    public boolean submit(Event event, long timeout, TimeUnit unit) throws InterruptedException {
    	    return eventQueue.offer(event, timeout, unit);
    }

    public void run() {

        Set<Event> events = new HashSet<Event>();

        while (true) {

    	    try {

        		// The 1 ms pause keeps the loop from spinning on an empty queue and is one place
        		// where an interrupt ends the loop.
        		Thread.sleep(1);

        		if (eventQueue.isEmpty() || consumerQueue.remainingCapacity() == 0) {
                    continue;
                }

        		// Example: with 12 queued events, successive passes take 5, then 5, then 2; since
        		// this loop is the only reader shown, take() finds each counted event already
        		// present.
        		int available = Math.min(eventQueue.size(), PACKER_THRESHOLD);

        		for (int count = 0; count<available; count++) {
            			// Collecting into a HashSet collapses events that are equal to each other,
            			// so a batch may hold fewer than the counted events.
            			events.add(eventQueue.take());
        		}

        		// HTTPClient copies the set into its own collection, which is why clearing it
        		// right after does not affect the queued request.
        		executorService.execute( new HTTPClient(events) );

        		// reset the set
        		events.clear();

    	    } catch (InterruptedException ie) {

                ObvatorLogger.debug("EventConsumer.send - Thread Interrupted: %s", ie.getMessage());
                Thread.currentThread().interrupt();
                // Returning ends the consumer thread; ObvatorSensor.send starts a new one on its
                // next call.
                return;

            } catch (Exception e){

                ObvatorLogger.debug("EventConsumer.send - Exception Message: %s", e.getMessage());

            }
        }
    }

}
