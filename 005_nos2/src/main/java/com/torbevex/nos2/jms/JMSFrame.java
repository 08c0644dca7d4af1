/*
 * Encodes and decodes a transport frame: a five-byte header (two-byte checksum with the low byte
 * first, then type, sequence and acknowledge bytes), optionally followed by the bytes of an
 * attached packet. set parses a received buffer and hands the bytes after the header to the
 * packet, and get writes the header and then asks the packet to write itself. updateCrc stores a
 * checksum that starts from the packet's own checksum and then folds in type, sequence and
 * acknowledge. chkCrc compares the stored checksum with a freshly computed one. A JMSPacket builds
 * its frame with a reference back to itself, so the two are used as a pair.
 */
package com.torbevex.nos2.jms;

import com.torbevex.nos2.util.Checksum;

public class JMSFrame {
    public static final byte TYPE_NONE                  = 0;
    public static final byte TYPE_DATA                  = 1;
    public static final byte TYPE_ACK                   = 2;
    public static final byte TYPE_NACK                  = 3;
    public static final byte TYPE_PING                  = 4;
    private static final String[] TYPE_TAG = {
        "None",
        "DATA",
        "ACK ",
        "NACK",
        "PING"
    };
    
    /**
     * Sums to 5 bytes: 2 for the checksum and 1 each for type, sequence and acknowledge.
     */
    private static final int MAX_HEADER_LENGTH  = ( Short.SIZE / Byte.SIZE )         // CRC                   
                                                + ( Byte.SIZE / Byte.SIZE )         // Frame Type            
                                                + ( Byte.SIZE / Byte.SIZE )         // Sequence Number       
                                                + ( Byte.SIZE / Byte.SIZE );        // Acknowledge Number    
    
    private static final int MAX_DATA_LENGTH    =  JMSPacket.MAX_PACKET_LENGTH;     // Packets MAX Length 

    /**
     * With a packet at its largest, this is 5 + 1047 = 1052 bytes.
     */
    public static final int MAX_FRAME_LENGTH    = MAX_HEADER_LENGTH
                                                + MAX_DATA_LENGTH;

    public byte         m_byType;
    public byte         m_bySeq;
    public byte         m_byAck;
    
    private int      m_iCrc;
    private JMSPacket   m_oPacket;

    /**
     * The packet reference is fixed here; a frame made with the no-argument constructor can only
     * carry a header.
     */
    public JMSFrame( JMSPacket oPacket ) {
        m_oPacket   = oPacket;
        
        clear();
    }
    
    public JMSFrame( ) {
        this( null );
    }

    public void clear() {
        m_byType    = TYPE_NONE;
        m_bySeq     = 0;
        m_byAck     = 0;
        m_iCrc      = 0;
    }

    /**
     * Returns false if the buffer is null or shorter than iOffset + iLength, or if iLength is
     * outside 5..1052.
     */
    public boolean set( byte[] byBuffer, int iOffset, int iLength ) {
        if ( ( byBuffer        != null )            && 
             ( byBuffer.length - iOffset >= iLength ) && 
             ( iLength         >= MAX_HEADER_LENGTH ) && 
             ( iLength         <= MAX_FRAME_LENGTH ) ) {
            
            // The checksum is read low byte first, so the bytes 0x34, 0x12 give 0x1234. The mask
            // keeps the high part within 0xFF00 even when the byte is negative.
            m_iCrc      = (short) ((byBuffer[iOffset++] & 0xFF));
            m_iCrc     |= ((short) (byBuffer[iOffset++] <<  8) & 0xFF00);
            m_byType    = byBuffer[iOffset++];
            m_bySeq     = byBuffer[iOffset++];
            m_byAck     = byBuffer[iOffset++];
            
            // A bare five-byte frame is accepted with or without a packet. A longer frame is
            // rejected when there is no packet to receive the payload.
            if ( iLength == MAX_HEADER_LENGTH ) {
                return true;
            } else if ( m_oPacket != null ) {
                
                return m_oPacket.set( byBuffer, iOffset, iLength - MAX_HEADER_LENGTH );
                
            }

        }
        
        return false;
    }

    /**
     * Returns the number of bytes written. This is 0 when iLength cannot hold the header plus the
     * packet's current length, and nothing is written in that case.
     */
    public int get( byte[] byBuffer, int iOffset, int iLength ) {
        int iBaseOffset = iOffset;
        int iMaxLength  = MAX_HEADER_LENGTH;
        
        if ( ( byBuffer        != null )            &&
             ( byBuffer.length - iOffset >= iLength ) ) {
    
            if ( m_oPacket != null ) {
                iMaxLength += m_oPacket.length();
            }
            
            if ( iLength >= iMaxLength ) {
    
                byBuffer[iOffset++] = (byte) ((m_iCrc       ) & 0xFF);
                byBuffer[iOffset++] = (byte) ((m_iCrc >>> 8 ) & 0xFF);
                byBuffer[iOffset++] = m_byType;
                byBuffer[iOffset++] = m_bySeq;
                byBuffer[iOffset++] = m_byAck;
    
                if ( m_oPacket != null ) {
                
                    // The packet is offered all the space left after the header and reports how
                    // many bytes it wrote.
                    iOffset += m_oPacket.get( byBuffer, iOffset, iLength - MAX_HEADER_LENGTH );
                    
                }
            }
        }

        return ( iOffset - iBaseOffset );
    }

    public JMSPacket getPacket() {
        return m_oPacket;
    }
    
    /**
     * Chains the packet's checksum into the frame fields, so any change to the packet's fields
     * also changes the frame checksum.
     */
    private int calcCrc() {
        int iCrc = 0;
        
        if ( m_oPacket != null ) {
            iCrc = m_oPacket.calcCrc();
        }
        
        iCrc = Checksum.compute( m_byType, iCrc );
        iCrc = Checksum.compute( m_bySeq , iCrc );
        iCrc = Checksum.compute( m_byAck , iCrc );

        return iCrc;
    }
    
    /**
     * Call this after the header and packet are filled and before get, or the old checksum is
     * sent.
     */
    public void updateCrc() {
        m_iCrc = calcCrc();
    }
    
    public boolean chkCrc() {
        return ( ( m_iCrc == calcCrc() ) );
    }
    
    public int length() {
        int iLength = MAX_HEADER_LENGTH;
        
        if ( m_oPacket != null ) {
            iLength += m_oPacket.length();
        }
        
        return iLength;
    }
    
    public String toString() {
        return new String(  "[JMSFrame ] "                  + "type="           + TYPE_TAG[m_byType]
                                                            + ", seq="          + m_bySeq
                                                            + ", ack="          + m_byAck
        );
    }
    
}
