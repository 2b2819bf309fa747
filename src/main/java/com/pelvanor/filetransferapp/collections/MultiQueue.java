package com.pelvanor.filetransferapp.collections;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * A collection that maintains a fixed number of queues, addressed by index.
 * The number of queues once set cannot be changed
 *
 * @param <T> The type of elements within the queue
 */
@SuppressWarnings("unchecked")
public class MultiQueue<T> {

	/**
	 * The queues maintained
	 */
	private final Queue<T>[] queues;

	/**
	 * Creates a new instance of the MultiQueue class
	 *
	 * @param queueCount The number of queues maintained by the MultiQueue
	 *
	 * @throws IllegalArgumentException When queueCount < 1
	 */
	public MultiQueue(int queueCount) {
		super();
		// At least one queue is needed, because offer always adds to the last one.
		if (queueCount < 1) {
			throw new IllegalArgumentException("Cannot create a MultiQueue with queueCount < 1");
		}
		this.queues = new Queue[queueCount];
		for (int i = 0; i < queueCount; ++i) {
			queues[i] = new LinkedList<T>();
		}
	}

	/**
	 * Returns a boolean value indicating whether a queue is non-empty
	 *
	 * @param qIndex The index of the queue to check for
	 *
	 * @return true if queue is non-empty
	 */
	private boolean isQueueNonEmpty(int qIndex) {
		return !queues[qIndex].isEmpty();
	}

	/**
	 * Retrieves the head element of the first non-empty queue starting from qIndex
	 *
	 * @param qIndex The index of the first queue to peek from
	 *
	 * @return The head element of the first non-empty queue
	 *
	 * @throws IllegalArgumentException When the queues from qIndex to the last are all empty
	 */
	public synchronized T peekFrom(int qIndex) {
		Queue<T> q;
		while (true) {
			// Scans upward from qIndex; a start at or past the last queue throws at once.
			if (qIndex >= queues.length) break;
			q = queues[qIndex];
			if (!q.isEmpty()) {
				return q.element();
			}
			++qIndex;
		}
		throw new IllegalArgumentException("Queue is empty");
	}

	/**
	 * Removes all the elements in this MultiQueue so that all the queues are emptied
	 */
	public synchronized void clear() {
		for (Queue<T> q : queues) {
			q.clear();
		}
	}

	/**
	 * Appends the element to the tail of the last queue and wakes up the waiting threads
	 *
	 * @param t The item to add to the last queue
	 *
	 * @return The result of adding to the last queue
	 */
	public synchronized boolean offer(T t) {
		// New elements always enter the highest-index queue and move downward through
		// takeAndDemote.
		final boolean added = queues[queues.length - 1].add(t);
		// Wakes every thread waiting in takeBlocking, whichever queue each waits on.
		notifyAll();
		return added;
	}

	/**
	 * Returns a boolean value indicating whether all queues from index startQIndex to the last
	 * queue are empty
	 *
	 * @param startQIndex The index of the first queue to be checked
	 *
	 * @return A boolean value indicating whether all queues from index startQIndex to the last
	 * queue are empty
	 */
	public synchronized boolean isEmptyFrom(int startQIndex) {
		// A startQIndex at or past the queue count returns true.
		for (int i = startQIndex; i < queues.length; ++i) {
			if (!queues[i].isEmpty()) return false;
		}
		return true;
	}

	/**
	 * Returns an iterator to iterate over the multi-queue object from startQIndex to the
	 * tail of the last queue
	 *
	 * @param startQIndex The index of the first queue to iterate over
	 *
	 * @return The iterator
	 */
	public synchronized Iterator<T> iteratorFrom(int startQIndex) {
		// startQIndex must be a valid queue index, because the constructor reads
		// queues[startQIndex] immediately.
		return new QueueIterator(startQIndex);
	}

	/**
	 * Removes the head of queue at qIndex and, if qIndex > 0, adds it to the queue at qIndex - 1
	 *
	 * @param qIndex The index of the current queue from which to remove the element
	 *
	 * @return The element removed from queue with index qIndex
	 *
	 * @throws IllegalArgumentException When the queue of the current index is empty
	 */
	public synchronized T takeAndDemote(int qIndex) {
		final Queue<T> q = queues[qIndex];
		if (q.isEmpty())
			throw new IllegalArgumentException("Cannot remove from this qIndex as it will overtake the qIndex after it");
		final T t = q.remove();
		// Taking from queue 0 removes the element for good; any higher queue passes it down one
		// level.
		if (qIndex > 0) queues[qIndex - 1].add(t);
		// Wakes the waiters, since the queue one level down may now be non-empty.
		notifyAll();
		return t;
	}

    /**
     * Waits until the queue at qIndex has an element, then takes it as in takeAndDemote
     *
     * @param qIndex The queue to take from
     * @return The element taken, or null when the waiting thread is interrupted
     */
    public synchronized T takeBlocking(final int qIndex) {
        // Returns with an element, or with null once an interrupt ends the wait; the interrupt is
        // printed and kept set for the caller.
        while (true) {
            if (isQueueNonEmpty(qIndex)) {
                return takeAndDemote(qIndex);
            }
            try {
                // wait() releases the monitor, so offer and takeAndDemote can run and notify this
                // thread.
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /**
	 * An Iterator to iterate over this MultiQueue instance.
	 */
	private class QueueIterator implements Iterator<T> {

		/**
		 * The iterator of the current queue
		 */
		private Iterator<T> current;

		/**
		 * The current queue index being iterated over
		 */
		private int index;

		/**
		 * Creates a QueueIterator over this MultiQueue starting from startQIndex
		 *
		 * @param startQIndex The index of the first queue to iterate over
		 */
		private QueueIterator(int startQIndex) {
			// The lock is held only per call. Changing a queue between calls can make its
			// LinkedList iterator throw ConcurrentModificationException.
			synchronized (MultiQueue.this) {
				this.index = startQIndex;
				this.current = queues[startQIndex].iterator();
			}
		}

		@Override
		public boolean hasNext() {
			synchronized (MultiQueue.this) {
				// Moves on to the next queue's iterator whenever the current one is used up; past
				// the last queue, current is null.
				for (; index < queues.length; ++index) {
					if (current.hasNext()) return true;
					else if (index + 1 < queues.length) current = queues[index + 1].iterator();
					else current = null;
				}
				return false;
			}
		}

		@Override
		public T next() {
			synchronized (MultiQueue.this) {
				// Running past the end throws ArrayIndexOutOfBoundsException.
				if (!hasNext()) throw new ArrayIndexOutOfBoundsException("No next element");
				return current.next();
			}
		}
	}
}
