/*
 * Holds one application packet in fixed preallocated buffers. The header is a two-byte id (low
 * byte first), a type byte and a 20-byte zero-padded destination, followed by up to 1024 data
 * bytes. The setters and set fill the buffers; get and calcCrc read them back in the same field
 * layout. Each packet owns the JMSFrame made in its constructor, and that frame builds its wire
 * bytes and checksum on top of this packet. clear resets every field and zeroes both buffers, so a
 * reused packet carries nothing from earlier use.
 */
package com.torbevex.nos2.jms;

import com.torbevex.nos2.util.Checksum;

public class JMSPacket {
    public static final byte TYPE_NONE             = 0;
    public static final byte TYPE_SINGLE           = 1;
    public static final byte TYPE_FIRST            = 2;
    public static final byte TYPE_PART             = 3;
    public static final byte TYPE_LAST             = 4;
    private static final String[] TYPE_TAG = {
        "None  ",
        "SINGLE",
        "FIRST ",
        "PART  ",
        "LAST  "
    };


    private static final int MAX_DESTINATION_LENGTH =  20;
    /**
     * 2 + 1 + 20 = 23 bytes. The destination always takes all 20 bytes on the wire, whatever its
     * text length.
     */
    private static final int MAX_HEADER_LENGTH  = ( Short.SIZE   / Byte.SIZE )           // Packet ID             
                                                + ( Byte.SIZE    / Byte.SIZE )           // Packet Type           
                                                + MAX_DESTINATION_LENGTH;               
    
    public static final int MAX_DATA_LENGTH    =  1024;
    
    /**
     * 23 + 1024 = 1047 bytes.
     */
    public static final int MAX_PACKET_LENGTH   =  MAX_HEADER_LENGTH
                                                + ( Byte.SIZE / Byte.SIZE ) * MAX_DATA_LENGTH;                          

    private byte        m_byType;
    private short       m_iId;
    /**
     * Number of valid bytes at the start of m_byData. length, get, getData and calcCrc all rely on
     * this count rather than on the array size.
     */
    private int      m_iDataLength;
    private byte[]      m_byDestination;
    private byte[]      m_byData;
    
    private JMSFrame    m_oFrame;

    /**
     * Both buffers are allocated once at their full size, so later set and setData calls copy into
     * them and never reallocate.
     */
    public JMSPacket( ) {
        super();
        
        m_oFrame        = new JMSFrame( this );
        m_byDestination = new byte[MAX_DESTINATION_LENGTH];
        m_byData        = new byte[MAX_DATA_LENGTH];
        
        clear();
    }

    public void clear() {
        
        m_byType = TYPE_NONE;
        m_iId = 0;
        m_iDataLength = 0;

        if ( m_byDestination != null ) {
            for ( int x = 0; x < m_byDestination.length; x++ ) {
                m_byDestination[x] = 0;
            }
        }
        if ( m_byData != null ) {
            for ( int x = 0; x < m_byData.length; x++ ) {
                m_byData[x] = 0;
            }
        }

    }
    
    public void setType( byte byType ) {
        m_byType = byType;
    }
    
    public byte getType() {
        return m_byType;
    }
    
    public void setId( short iId ) {
        m_iId = iId;
    }
    
    public short getId() {
        return m_iId;
    }
    
    /**
     * Encodes with the platform default charset and copies at most 20 bytes, filling the rest with
     * zeros. For example, "Q1" becomes 'Q', '1' and 18 zero bytes, and a longer string is cut at
     * 20 bytes.
     */
    public void setDestination( String sDestination ) {
        byte    byDestination[] = null;
        
        if ( m_byDestination != null ) {
            
            if ( sDestination != null ) {
                byDestination = sDestination.getBytes();
            }        
        
            for ( int x = 0; x < m_byDestination.length; x++ ) {
                
                if ( ( byDestination != null ) &&
                     ( x             < byDestination.length ) ) {
                    
                    m_byDestination[x] = byDestination[x];
                    
                } else {
                    
                    m_byDestination[x] = 0;
                    
                }
            }
        }
    }
    
    /**
     * Reads up to the first zero byte. It returns null when the first byte is zero, and a full
     * 20-byte name with no zero is returned whole.
     */
    public String getDestination( ) {
        String  sDestination = null;
        
        if ( m_byDestination != null ) {
        
            int x = 0;
            
            while ( ( x < m_byDestination.length ) &&
                    ( m_byDestination[x] != 0 ) ) {  
                x++;
            }
            
            if ( x > 0 ) {
                sDestination = new String( m_byDestination, 0, x );
            }        
    
        }
        
        return sDestination;
    }
    
    public void setData( byte[] byData, int iOffset, int iLength ) {
        // The length is reset first, so null, empty or out-of-range input leaves the packet with
        // no data.
        m_iDataLength = 0;
        
        if ( ( byData        != null )            && 
             ( iLength       >  0)                &&
             ( byData.length - iOffset >= iLength ) &&
             ( m_byData != null ) ) {
            
            // Input longer than 1024 bytes is silently cut to the first 1024.
            if ( iLength > m_byData.length ) {
                iLength = m_byData.length;
            }
            
            for ( int x = 0; x < iLength; x++ ) {
                m_byData[x] = byData[iOffset + x];
            }
    
            m_iDataLength = iLength;
    
        }
    }
    
    /**
     * Returns a new copy of the valid bytes, or null when the length is 0.
     */
    public byte[] getData() {
        byte[] byData  = null;
        
        if ( ( m_byData != null ) &&
             ( m_iDataLength > 0 ) ) {

            byData = new byte[m_iDataLength];
    
            for ( int x = 0; x < byData.length; x++ ) {
                byData[x] = m_byData[x];
            }
    
        }
    
        return byData;
    }

    /**
     * Accepts 23..1047 bytes. Everything after the 23-byte header becomes data, so a 30-byte input
     * yields 7 data bytes.
     */
    public boolean set( byte[] byBuffer, int iOffset, int iLength ) {
        if ( ( byBuffer        != null )              && 
             ( byBuffer.length - iOffset >= iLength ) && 
             ( iLength         >= MAX_HEADER_LENGTH ) &&
             ( iLength         <= MAX_PACKET_LENGTH ) &&
             ( m_byDestination != null ) &&
             ( m_byData != null ) ) {
            
            m_iId      = (short) (byBuffer[iOffset++] & 0xFF);
            m_iId     |= ((short) (byBuffer[iOffset++] <<  8) & 0xFF00);
            m_byType   = byBuffer[iOffset++];
            
            for ( int x = 0; x < m_byDestination.length; x++ ) {
                m_byDestination[x] = byBuffer[iOffset++];
            }
            
            m_iDataLength = 0;
            
            while ( m_iDataLength < iLength - MAX_HEADER_LENGTH ) {
                m_byData[m_iDataLength++] = byBuffer[iOffset++];
            }
            
            return true;
        }
        
        return false;
    }

    /**
     * Writes 23 + data length bytes, or nothing (returning 0) when iLength is smaller than that.
     */
    public int get( byte[] byBuffer, int iOffset, int iLength ) {
        int iBaseOffset = iOffset;
        
        if ( ( byBuffer        != null )                           && 
             ( byBuffer.length - iOffset >= iLength )              && 
             ( iLength         >= ( MAX_HEADER_LENGTH + m_iDataLength ) ) &&
             ( m_byDestination != null ) &&
             ( m_byData        != null ) ) {

            byBuffer[iOffset++] = (byte) (( m_iId      ) & 0xFF);
            byBuffer[iOffset++] = (byte) (( m_iId >>> 8)& 0xFF);
            byBuffer[iOffset++] = m_byType;
        
            for ( int x = 0; x < m_byDestination.length; x++ ) {
                byBuffer[iOffset++] = m_byDestination[x];
            }
    
            for ( int x = 0; x < m_iDataLength; x++ ) {
                byBuffer[iOffset++] = m_byData[x];
            }
            
        }

        return ( iOffset - iBaseOffset );
    }
    
    public JMSFrame getFrame() {
        return m_oFrame;
    }
    
    /**
     * Folds in the type, then the id low and high bytes, then all 20 destination bytes and the
     * valid data bytes. This order differs from the wire order, so any code that checks the value
     * elsewhere must use this same order.
     */
    public int calcCrc() {
        int    iCrc = 0;

        if ( ( m_byDestination != null ) &&
             ( m_byData        != null ) ) {
            
            iCrc = Checksum.compute( m_byType    , iCrc );
            iCrc = Checksum.compute( (byte) (( m_iId      ) & 0xFF), iCrc );
            iCrc = Checksum.compute( (byte) (( m_iId >>> 8) & 0xFF), iCrc );
            
            for ( int x = 0; x < m_byDestination.length; x++ ) {
                iCrc = Checksum.compute( m_byDestination[x], iCrc );
            }
            for ( int x = 0; x < m_iDataLength; x++ ) {
                iCrc = Checksum.compute( m_byData[x], iCrc );
            }
            
        }
        
        return iCrc;
    }
    
    /**
     * A packet with 10 data bytes reports 33.
     */
    public int length() {
        return ( MAX_HEADER_LENGTH + m_iDataLength );
    }
    
    public String toString() {
        if ( m_byDestination != null ) {
            // The destination is rendered from all 20 bytes, so any zero padding appears in the
            // text.
            return new String(  "[JMSPacket] "                   +  "id="            + m_iId
                                                                + ", type="          + TYPE_TAG[m_byType]
                                                                + ", destination="  + new String(m_byDestination)
            );
        }

        return null;
    }
}
