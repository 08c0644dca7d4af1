/*
 * Keeps a fixed stock of 128 preallocated packets in a blocking queue, so callers borrow and
 * return packets instead of allocating them. A frame is handed out by taking a packet and
 * returning the frame it owns, which means frames and packets come from the same stock. Releasing
 * either one clears the packet and its frame before putting the packet back. Every queue exception
 * is swallowed, so failures show up only as a null result, a size of 0 or a release that had no
 * effect.
 */
package com.torbevex.nos2.jms;

import com.torbevex.nos2.util.BlockingQueue;

public class JMSPool {
    
    private final int    MAX_POOL_SIZE;
    
    private BlockingQueue packets_queue;

    public JMSPool() {
        
        MAX_POOL_SIZE   = 128;
        
        try {
            packets_queue   = new BlockingQueue(MAX_POOL_SIZE);
            
            for ( int x = 0; x < MAX_POOL_SIZE; x++ ) {
                JMSPacket packet = new JMSPacket();
                packets_queue.enQueue(packet);
            }
                
        } catch( Exception e ) {}
        
    }

    /**
     * Gives back what deQueue returns within lTimeout, or null if deQueue throws. The result must
     * later go to release, or the pool shrinks for good.
     */
    public JMSPacket acquirePacket( long lTimeout ) {
        
        try{
        
            return (JMSPacket) packets_queue.deQueue( lTimeout );
        
        } catch ( Exception e ) {}
        
        return null;
        
    }
    
    public JMSFrame acquireFrame( long lTimeout ) {        
        try{
        
            JMSPacket packet;
            packet = (JMSPacket) packets_queue.deQueue( lTimeout );
            
            if ( packet == null ) {
                return null;
            }
            
            return packet.getFrame( );
        
        } catch ( Exception e ) {}
        
        return null;
        
    }
    
    /**
     * The packet and its frame are both cleared, so the next borrower gets type NONE, an empty
     * payload and a zero header and checksum.
     */
    public void release( JMSPacket packet ) {

        try{
            
            if( packet != null){
                packet.clear();
                packet.getFrame().clear();
                packets_queue.enQueue(packet);
            }
                
        } catch( Exception e ) {}
        
    }
    
    /**
     * A null frame throws inside the try and is ignored. A frame with no packet passes null on,
     * which does nothing.
     */
    public void release( JMSFrame frame ) {
        try{
            release( frame.getPacket() );
        } catch( Exception e ) {}
    }
    
    public int size( ) {
        int iSize = 0;
        
        try{
        
            // This counts packets now waiting in the queue, not the total of 128, so borrowed
            // packets are not included.
            iSize = packets_queue.getSize();
        
        } catch ( Exception e ) {}
        
        return iSize;
    }

}
