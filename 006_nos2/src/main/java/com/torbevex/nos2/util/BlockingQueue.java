/*
 * A bounded FIFO queue over a circular array, shared between threads through its own monitor.
 * enQueue blocks or times out while the queue is full, and deQueue does the same while it is
 * empty. Each change calls notifyAll to wake waiters on either side. front indexes the oldest item
 * and rear the next free slot; elements tells full from empty when the two coincide.
 */
package com.torbevex.nos2.util;

public class BlockingQueue 
{
	private int capacity = 8;
	private Object[] queue = null;
	private int front,rear,elements;
	private String id;
	
	public BlockingQueue()
	{
		this(8);
	}
	
	public BlockingQueue(int capacity) 
	{
	  this.capacity = capacity;
	  queue = new Object[capacity];
	  elements=0;
	  rear=0;
	  front=0;
	  id="";
	}
	
	public BlockingQueue(String _id)
	{
		this(8);
		id=_id;
	}
	
	public BlockingQueue(String _id,int capacity) 
	{
	  this(capacity);
	  id=_id;
	}	
	
	public void setId(String _id)
	{
		id=_id;
	}
	
	public String getId()
	{
		return id;
	}
	
	
	public synchronized boolean enQueue(Object item) throws InterruptedException 
	{
		return enQueue(item, -1);
	}	  
	public synchronized boolean enQueue(Object item, boolean inFront) throws InterruptedException 
	{
		return enQueue(item, -1, inFront);
	}	  
	public synchronized boolean enQueue(Object item, long maxWaitTime) throws InterruptedException 
	{
		return enQueue(item, maxWaitTime, false);
	}	  
	/**
	 * A maxWaitTime below zero waits indefinitely, zero fails at once when full, and above zero
	 * waits once and returns false if the queue is still full. inFront steps front back one slot,
	 * so the item is the next one dequeued.
	 */
	public synchronized boolean enQueue(Object item, long maxWaitTime, boolean inFront) throws InterruptedException
	{
		while(isFull()) 
		{
			if(maxWaitTime > 0) 
			{
				wait(maxWaitTime);
				if(isFull()) 
				{
					return false;
				}
			} 
			else if(maxWaitTime == 0) 
			{
				return false;
			} 
			else 
			{
				wait();
			}
		}
		if(inFront) 
		{
			front=prev(front);
			queue[front]=item;
		} 
		else 
		{
			queue[rear]=item;
			rear=next(rear);
		}
		elements++;
		notifyAll();
		return true;
	}
	public synchronized Object deQueue() throws InterruptedException 
	{
		return deQueue(-1);
	}
	public synchronized Object deQueue(long maxWaitTime) throws InterruptedException 
	{
		while(isEmpty()) 
		{
			if(maxWaitTime > 0) 
			{
				wait(maxWaitTime);
				if(isEmpty()) 
				{
					return null;
				}
			} 
			else if(maxWaitTime == 0) 
			{
				return null;
			} 
			else 
			{
				wait();
			}
		}
		Object temp=queue[front];
		queue[front]=null;
		front=next(front);
		elements--;
		notifyAll();
		return temp;
	}
	public synchronized int getSize()
	{
		return elements;
	}
  public synchronized boolean isEmpty() 
  {
	  return elements==0;  
  }
  
  public synchronized boolean isFull()
  {
	  return elements==capacity;
  }
  
  /**
   * Because the caller holds the lock and the queue is not empty, each deQueue returns without
   * waiting.
   */
  public synchronized void cleanQueue(long maxWaitTime) throws InterruptedException
  {
	  while(!isEmpty())
	  {
		 Object val=deQueue(maxWaitTime);
		 val=null;
	  }
  }
  /**
   * The index wraps around: with capacity 8, next(7) is 0 and prev(0) is 7.
   */
  private int next(int index) 
  {
	  return (index+1 <  capacity) ? (index+1) : 0;
  }	  
  private int prev(int index) 
  {
	  return (index-1 >=0) ? (index-1) : (capacity-1);
  }
}
