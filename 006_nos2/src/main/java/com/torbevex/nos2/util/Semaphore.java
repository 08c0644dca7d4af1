package com.torbevex.nos2.util;

/**
 * Semaphore implementation, very useful for threads.
 */
public class Semaphore{
    /**
     * The count has no upper bound: each release adds one, and reset sets it to zero.
     */
    private int elements ;		// The resources guard by the semaphore
	
	public Semaphore(){
            this(0);
	}
	
	public Semaphore(int permits){
            elements = permits ;
	}

	/**
	 * Free one resource
	 * 
	 */
	public synchronized void release() throws InterruptedException{
            elements++;
            notifyAll();
	}

	/**
	 * Occupy one resource, waiting at most maxWaitTime ms
	 * (0 means no wait, a negative value means wait indefinitely)
	 * 
	 */
	public synchronized boolean acquire(long maxWaitTime) throws InterruptedException{
            // The condition is rechecked after every wake, because notifyAll wakes all waiters.
            while (elements <= 0){
                if(maxWaitTime > 0) {
                    long start = System.nanoTime();
                    wait(maxWaitTime);
                    // Elapsed nanoseconds are converted to milliseconds. For example, a 500 ms
                    // limit with a 320 ms wait leaves 180 ms.
                    maxWaitTime -= (System.nanoTime() - start) / 1000000L;
                    if(elements <= 0 && maxWaitTime <= 0) {
                        return false; 
                    }
                } else if(maxWaitTime == 0) {
                    return false;
                } else {
                    wait () ;
                }
            }
            elements-- ;
            // Other waiters wake, recheck the count and wait again if it is empty.
            notifyAll() ;

            return true;
	}


	/**
	 * Removes all the available resources of the semaphore
	 * 
	 */
	public synchronized void reset(){
            elements = 0 ;
	}
}
