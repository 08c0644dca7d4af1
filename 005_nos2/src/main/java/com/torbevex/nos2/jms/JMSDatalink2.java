/*
 * Carries JMS packets to and from one UDP peer with a selective-repeat sliding window over a 3-bit
 * sequence space. init() allocates the shared queues, buffers and timer arrays, then connect()
 * opens the socket and starts a Receiver thread that turns each datagram from the peer's address
 * into a pooled frame, queues it and signals the semaphore. Callers hand outgoing packets to
 * queuePacket(), which also signals the semaphore. A Sender thread repeatedly runs runProtocol(),
 * which waits on that semaphore until the next timer deadline, picks one event, and either sends
 * data, ack, nak or ping frames or delivers in-order packets to the datagram registered under each
 * packet's destination. The alive timer is reset by clear() and by every good arriving frame; when
 * it expires the link disconnects and the Sender loop ends.
 */
package com.torbevex.nos2.jms;

import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.diagnostic.WatchDogMonitor;
import com.torbevex.nos2.util.BlockingQueue;
import com.torbevex.nos2.util.Logger;
import com.torbevex.nos2.util.Semaphore;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;

// Class to encapsulate all connection activities to a remote peer.
// This class takes care of data transfer to and from the remote peer through
// the UDP socket connection in a reliable way, using a "selective repeat"
// sliding window protocol.
public class JMSDatalink2 extends Agent implements JMSDatalink {
    /**
     * Socket read timeout, so the Receiver's blocking receive returns after a second without data
     * to refresh its watchdog and recheck whether it is still enabled.
     */
    private final int RECEIVER_TIMEOUT      = 1000; // ms

    /**
     * Period of the statistics dump when the PERIODIC debug flag is set; dumps fall on multiples
     * of this value of the rounded tick.
     */
    private final int SHOW_STAT_INTERVAL	= 10000;
    /**
     * Capacity of both the incoming frames queue and the outgoing packets queue.
     */
    private final int MAX_QUEUE             = 64;
    private final int AUX                   = 2;
    /**
     * Tick granularity: m_lTick is the current time rounded to the nearest multiple of this many
     * milliseconds.
     */
    private final int DELTA                 = 10; // Smallest unit of time

    /**
     * Highest sequence number; sequence numbers run 0..7 and wrap through inc().
     */
    private final byte MAX_SEQ              = 7; // should be ((2 ^ n) - 1)
    /**
     * Window size and buffer count, half the sequence space as selective repeat requires: (7 + 1)
     * / 2 = 4. Slots are indexed by sequence % NR_BUFS, so sequences 1 and 5 share slot 1.
     */
    private final byte NR_BUFS              = (byte) ((MAX_SEQ + 1) / 2);

    /**
     * Event codes returned by pickEvent() and dispatched in runProtocol(); frameType() returns the
     * arrival and checksum codes as the literals 1 and 2.
     */
    private final byte EVENT_NONE             = 0;
    private final byte EVENT_FRAME_ARRIVAL    = 1;
    private final byte EVENT_CKSUM_ERR        = 2;
    private final byte EVENT_TIMEOUT          = 3;
    private final byte EVENT_NETWORK_LAYER_READY = 4;
    private final byte EVENT_ACK_TIMEOUT      = 5;
    private final byte EVENT_PING_TIMEOUT     = 6;
    private final byte EVENT_ALIVE_TIMEOUT    = 7;

    /**
     * Bits of m_iDebugFlags that turn on send logging, receive logging, timeout logging and the
     * periodic statistics dump.
     */
    private final int SENDS     = 1;
    private final int RECEIVES  = 2;
    private final int TIMEOUTS  = 4;
    private final int PERIODIC  = 8;

    private String   m_sThreadName;

    private int      m_iDataSent            = 0;
    private int      m_iDataRetransmitted   = 0;
    private int      m_iDataLost            = 0;
    private int      m_iDataNotLost         = 0;
    private int      m_iGoodDataRecd        = 0;
    private int      m_iBadDataRecd         = 0;
    private int      m_iAcksSent            = 0;
    private int      m_iAcksLost            = 0;
    private int      m_iAcksNotLost         = 0;
    private int      m_iGoodAcksRecd        = 0;
    private int      m_iBadAcksRecd         = 0;
    private int      m_iPayloadsAccepted    = 0;
    private int      m_iTimeouts            = 0;
    private int      m_iAckTimeouts         = 0;
    private int      m_iPingTimeouts        = 0;
    private int      m_iAliveTimeouts       = 0;
    private int      m_iPktLoss             = 0;
    private int      m_iGarbled             = 0;
    private int      m_iDebugFlags          = 0;
    /**
     * Retransmission timeout in ms for a data frame; half of it is the delay before a standalone
     * ack, and it is the default wait when no timer runs.
     */
    private long     m_lTimeoutInterval     = 2500;
    private long     m_lPingInterval        = 30000;
    /**
     * Idle limit of 90000 ms (three ping intervals) after the last good frame before the link is
     * dropped.
     */
    private long     m_lAliveInterval       = m_lPingInterval*3;
    private long     m_lDebugTick           = 0;
    private boolean  m_bNetworkLayerStatus  = false;
    /**
     * True while a nak may still be sent for the frame currently expected; cleared when a nak goes
     * out and set again when a frame is delivered in order or the state is cleared.
     */
    private boolean  m_bNoNak               = false;
    /**
     * Set by waitForEvent() only for a retransmission timeout, so toPhysicalLayer() counts that
     * resend as retransmitted.
     */
    private boolean  m_bRetransmitting      = false;
    /**
     * Sequence number whose timer expired last; checkTimers() sets it and the EVENT_TIMEOUT branch
     * resends that frame.
     */
    private byte     m_byOldestFrame        = 0;

    private int      m_iSeq                 = 0;
    /**
     * Per-tick counter added to new timer deadlines so deadlines set within one tick differ,
     * letting checkTimers() find a slot by exact equality; pickEvent() resets it to 0 each pass.
     */
    private int      m_iOffset              = 0;
    /**
     * Current time in ms rounded to DELTA; every deadline is computed from and compared with it,
     * and only clear() and pickEvent() refresh it.
     */
    private long     m_lTick                = 0;
    /**
     * Earliest running retransmission deadline, or 0 when none runs; kept by recalcTimers().
     */
    private long     m_lLowestTimer         = 0;
    /**
     * Deadline for sending a standalone ack, 0 when idle.
     */
    private long     m_lAuxTimer            = 0;
    private long     m_lPingTimer           = 0;
    private long     m_lAliveTimer          = 0;

    /**
     * Slot-to-sequence map for the retransmission timers: slot seq % NR_BUFS records the sequence
     * last sent there, so an expired slot timer names the frame to resend.
     */
    private byte[]         m_bySeqs            = null;
    /**
     * Retransmission deadline per window slot, 0 when stopped.
     */
    private long[]         m_lAckTimers        = null;
    /**
     * Frame most recently taken from the frames queue by frameType(), read back through
     * fromPhysicalLayer() in the same runProtocol() pass.
     */
    private JMSFrame       m_oLastFrame        = null;
    /**
     * Shared frame used for ack, nak and ping frames and for data slots with no packet; its header
     * is overwritten on every use.
     */
    private JMSFrame       m_oDummyFrame       = null;
    /**
     * Frames handed from the Receiver thread to the Sender thread.
     */
    private BlockingQueue  m_oFramesQueue      = null;
    /**
     * Packets from callers of queuePacket() awaiting transmission.
     */
    private BlockingQueue  m_oPacketsQueue     = null;
    /**
     * Released once for every frame or packet queued, so pickEvent() wakes before its deadline
     * when work arrives.
     */
    private Semaphore      m_oSemaphore        = null;

    /**
     * Sender window lower edge: oldest sequence not yet acknowledged.
     */
    private byte      m_byAckExpected          = 0;
    /**
     * Sender window upper edge: the sequence the next new packet gets.
     */
    private byte      m_byNextFrameToSend      = 0;
    /**
     * Receiver window lower edge: next sequence to deliver in order.
     */
    private byte      m_byFrameExpected        = 0;
    /**
     * Receiver window upper edge, exclusive; advanced together with m_byFrameExpected so it stays
     * NR_BUFS ahead.
     */
    private byte      m_byTooFar               = 0;
    /**
     * Outstanding unacknowledged data frames; the network layer is disabled once it reaches
     * NR_BUFS.
     */
    private int       m_iBuffered              = 0;

    /**
     * Per slot, whether m_oInBuf holds a received packet not yet delivered.
     */
    private boolean[]  m_byArrived             = null;
    /**
     * Unacknowledged outgoing packets by slot; released to the pool once acknowledged.
     */
    private JMSPacket[] m_oOutBuf               = null;
    private JMSPacket[] m_oInBuf                = null;

    private boolean m_bConnected          = false;
    private boolean m_bConnectionFault    = false;
    private boolean  m_bUseEncryption;
    private int      m_iLocalPort;
    private int      m_iConnectionPort;
    private int      m_iConnectionInterval;
    private int      m_iEncryptionKey;
    /**
     * Buffers of 2104 bytes, allocated by connect() when null and then reused; the datagram
     * packets wrap them directly, so bytes written into m_bySendBuffer are what m_oSocket.send
     * transmits.
     */
    private byte[]   m_bySendBuffer;
    private byte[]   m_byReceiveBuffer;
    private String   m_sConnectionId;
    private String   m_sConnectionAddress;

    /**
     * Registered destination datagrams by name; delivered packets are routed here by their
     * destination string.
     */
    private Hashtable        m_oJMSDatagrams;
    private JMSPool          m_oJMSPool;
    private DatagramSocket   m_oSocket;
    private DatagramPacket   m_oTxDatagramPacket;
    private DatagramPacket   m_oRxDatagramPacket;
    private Receiver         m_oReceiverThread;
    private Sender           m_oSenderThread;
    private WatchDogMonitor  m_oRxWatchDogMonitor;
    private WatchDogMonitor  m_oTxWatchDogMonitor;

    /**
     * Reader thread: names itself after the connection id and creates its watchdog monitor at
     * construction, then loops moving datagrams from the socket into the frames queue until
     * disabled.
     */
    private class Receiver extends MyThread {
        public Receiver(Agent oParent) {
            super("JMS Datalink2 Receiver[" + m_sConnectionId + "]", oParent);
            m_sThreadName         = "JMS Datalink2 Receiver[" + m_sConnectionId + "]";
            m_oRxWatchDogMonitor  = new WatchDogMonitor(m_sThreadName);
        }

        /**
         * Each pass clears the watchdog, waits up to RECEIVER_TIMEOUT for a datagram and, if it
         * came from the peer address, turns it into a pooled frame; read timeouts and errors land
         * in the catch and pause 100 ms.
         */
        @Override
        public void run() {
            int iReplyLength;
            JMSFrame oFrame;
            byte[] byReplyData;
            boolean bFrameAppended;

            setPriority(Thread.MAX_PRIORITY);
            startProcess();
            WatchDog.getInstance().register(m_oRxWatchDogMonitor);
            while (isEnable()) {
                try {
                    m_oRxWatchDogMonitor.clear();

                    // Read datagram response from the server
                    m_oRxDatagramPacket.setLength(m_byReceiveBuffer.length);
                    m_oSocket.setSoTimeout(RECEIVER_TIMEOUT);
                    // receive() shrinks the packet length to the datagram received, which is why
                    // the length is reset to the whole buffer before each call.
                    m_oSocket.receive(m_oRxDatagramPacket);
                    iReplyLength  = m_oRxDatagramPacket.getLength();
                    byReplyData   = m_oRxDatagramPacket.getData();
                    // Only non-empty datagrams from the address the link sends to are accepted;
                    // the source port is not compared.
                    if ((iReplyLength > 0) && (iReplyLength <= byReplyData.length)
                            && m_oRxDatagramPacket.getAddress().equals(m_oTxDatagramPacket.getAddress())) {
                        // When acquireFrame returns null the datagram is dropped, just as a lost
                        // datagram would be.
                        oFrame  = m_oJMSPool.acquireFrame(0);
                        if (oFrame != null) {
                            bFrameAppended  = false;

                            // Decryption runs in place over the received bytes before the frame
                            // parses them, using the key connect() derived from the local port.
                            if (m_bUseEncryption)
                                TorbevexCrypt.decrypt(byReplyData, 0, byReplyData, 0, iReplyLength, m_iEncryptionKey);
                            if (oFrame.set(byReplyData, 0, iReplyLength))
                                bFrameAppended  = queueFrame(oFrame);

                            // The frame goes back to the pool when it fails to parse or the queue
                            // refuses it, so a dropped datagram does not hold a pooled frame.
                            if (!bFrameAppended)
                                m_oJMSPool.release(oFrame);
                        }
                    }
                } catch (Exception eLoop) {
                    sleepTime(100);
                }
            }
            WatchDog.getInstance().unregister(m_oRxWatchDogMonitor);
            m_oRxWatchDogMonitor  = null;
            stopProcess();
        }
    }

    /**
     * Protocol thread: runs runProtocol() until disabled or disconnected, then disconnects, which
     * shuts down the Receiver and closes the socket.
     */
    private class Sender extends MyThread {
        public Sender(Agent oParent) {
            super("JMS Datalink2 Sender[" + m_sConnectionId + "]", oParent);
            m_sThreadName         = "JMS Datalink2 Sender[" + m_sConnectionId + "]";
            m_oTxWatchDogMonitor  = new WatchDogMonitor(m_sThreadName);
        }

        @Override
        public void run() {
            setPriority(Thread.MAX_PRIORITY);
            startProcess();
            WatchDog.getInstance().register(m_oTxWatchDogMonitor);
            // isConnected() goes false after an alive timeout or a failed connect, ending the
            // loop.
            while (isEnable() && isConnected()) {
                m_oTxWatchDogMonitor.clear();
                runProtocol();
            }
            disconnect();
            WatchDog.getInstance().unregister(m_oTxWatchDogMonitor);
            m_oTxWatchDogMonitor  = null;
            stopProcess();
        }
    }

    /**
     * Resets protocol, timer and simulation state for a fresh connection: drains both queues back
     * into the pool, nulls the window buffer slots, resets every registered datagram and restarts
     * the ping and alive timers from the new tick. It needs init() to have allocated the arrays,
     * queues and semaphore; any exception is swallowed.
     */
    private void clear()
    {
        try {
            JMSFrame    oFrame      = null;
            JMSPacket   oPacket     = null;
            JMSDatagram oDatagram   = null;
            Enumeration oElements   = null;

            m_iPktLoss      = 0;
            m_iGarbled      = 0;
            m_iDebugFlags   = 0;
            m_lDebugTick    = 0;
            m_iSeq          = -1;
            // 8 is outside the 0..7 sequence range, so no real frame is named until a timer
            // expires.
            m_byOldestFrame = MAX_SEQ+1;
            m_bNoNak        = true;

            // Time related state
            m_iOffset     = 0;
            // Rounds to the nearest DELTA: 12345 ms gives (12345 + 5) / 10 * 10 = 12350.
            m_lTick       = ((System.currentTimeMillis() + DELTA/2) / DELTA) * DELTA;
            m_lLowestTimer  = 0;
            m_lAuxTimer     = 0;
            m_lPingTimer    = 0;
            m_lAliveTimer   = 0;
            for(int i=0; i < m_lAckTimers.length; i++)
                m_lAckTimers[i] = 0;

            // Cleanup receive frames queue
            do {
                // deQueue(0) is repeated until it yields null, returning every leftover frame to
                // the pool.
                oFrame  = (JMSFrame)m_oFramesQueue.deQueue(0);
                if (oFrame != null)
                    m_oJMSPool.release(oFrame);
            } while (oFrame != null);

            // Cleanup outgoing packets queue
            do {
                oPacket  = (JMSPacket)m_oPacketsQueue.deQueue(0);
                if (oPacket != null)
                    m_oJMSPool.release(oPacket);
            } while (oPacket != null);

            // Reset the semaphore
            m_oSemaphore.reset();

            // protocol
            m_byAckExpected     = 0;   // next ack expected on the inbound stream
            m_byNextFrameToSend = 0;   // next frame number to go out
            m_byFrameExpected   = 0;   // number of the next frame to arrive
            // Receive window starts as [0, 4).
            m_byTooFar          = NR_BUFS; // one beyond the last in the window
            m_iBuffered         = 0;  // # of output buffers currently in use

            for (int i = 0; i < m_oOutBuf.length; i++)
                m_oOutBuf[i] = null;    // buffers for the outbound stream

            for (int i = 0; i < m_oInBuf.length; i++)
                m_oInBuf[i] = null;     // buffers for the inbound stream

            for(int i=0; i < m_byArrived.length; i++)
                m_byArrived[i]    = false;

            // Clean up every datagram in the datagrams Hashtable
            oElements   = m_oJMSDatagrams.keys();
            while (oElements.hasMoreElements()) {
                oDatagram  = (JMSDatagram)m_oJMSDatagrams.get(oElements.nextElement());
                if (oDatagram != null)
                    oDatagram.reset();
            }

            // All done
            enableNetworkLayer();
            // Ping and alive deadlines start from the tick set above, giving the peer 90000 ms to
            // send a good frame.
            clearPingTimer();
            clearAliveTimer();
        } catch (Exception e) { }
    }

    // Function called to send data to its destination
    // Packet loss can be simulated in here
    private void toPhysicalLayer(JMSFrame oFrame)
    {
        // Transmits one frame over UDP and keeps the statistics. A data frame first records its
        // sequence in m_bySeqs at slot seq % NR_BUFS, which checkTimers() reads when that slot's
        // timer expires. With m_iPktLoss at 0, as clear() leaves it, every frame goes to the
        // socket; a positive value drops the frame when the rand() % 100 draw is not above it.
        boolean bFrameSent  = false;
        int     iPktLoss    = 0; // 0..100

        // Account the frame by its type
        switch(oFrame.m_byType) {
        case 1: // data frame
            m_bySeqs[(oFrame.m_bySeq % NR_BUFS)] = oFrame.m_bySeq;

            m_iDataSent++;
            break;

        case 2: // ack frame
            m_iAcksSent++;
            break;

        default:
            break;
        }

        // Only timeout resends set this flag; nak-triggered resends are not counted as
        // retransmitted.
        if (m_bRetransmitting)
            m_iDataRetransmitted++;

        if (m_iPktLoss > 0)
            iPktLoss  = (rand() % 100);

        // If the "packet loss" has to be simulated
        if ((m_iPktLoss == 0) || (iPktLoss > m_iPktLoss)) {
            try {
                byte[]  bySendBuffer  = m_bySendBuffer;
                // get() serializes the frame into the buffer the tx datagram wraps and returns its
                // length, which then bounds both encryption and the datagram length.
                int     iFrameLen     = oFrame.get(bySendBuffer, 0, bySendBuffer.length);

                if (m_bUseEncryption)
                    TorbevexCrypt.encrypt(bySendBuffer, 0, bySendBuffer, 0, iFrameLen, m_iEncryptionKey);
                m_oTxDatagramPacket.setLength(iFrameLen);
                m_oSocket.send(m_oTxDatagramPacket);
                bFrameSent  = true;
            } catch (Exception e) { }
        }

        // A send that throws is counted the same as a simulated loss.
        if (!bFrameSent) {
            if (oFrame.m_byType == 1)
                m_iDataLost++;
            else if (oFrame.m_byType == 2)
                m_iAcksLost++;

            if ((m_iDebugFlags & SENDS) != 0)
                m_Logger.LogDebug("Sent frame that got lost: " + oFrame.toString());
        } else {
            if (oFrame.m_byType == 1)
                m_iDataNotLost++;
            else if (oFrame.m_byType == 2)
                m_iAcksNotLost++;

            if ((m_iDebugFlags & SENDS) != 0)
                m_Logger.LogDebug("Sent frame: " + oFrame.toString());
        }
    }

    /**
     * Returns the frame frameType() dequeued in this pass, or null when pickEvent() picked no
     * frame.
     */
    private JMSFrame fromPhysicalLayer()
    {
        return m_oLastFrame;
    }

    /**
     * Delivers one in-order packet to the datagram registered under its destination name, counting
     * accepted snippets and logging a missing name, unknown datagram or rejected snippet. Unless a
     * call throws, the packet is released to the pool afterwards in each of these cases.
     */
    private void toNetworkLayer(JMSPacket oPacket)
    {
        try {
            String      sDestination  = oPacket.getDestination();
            JMSDatagram oDatagram     = null;

            if (sDestination != null) {
                oDatagram  = (JMSDatagram)m_oJMSDatagrams.get(sDestination);
                if (oDatagram != null) {
                    if (oDatagram.appendSnippet(oPacket))
                        m_iPayloadsAccepted++;
                    else
                        m_Logger.LogError("Datagram " + sDestination + " timeout");
                } else
                    m_Logger.LogError("Datagram " + sDestination + " not found");
            } else
                m_Logger.LogError("Datagram name not found");
            m_oJMSPool.release(oPacket);
        } catch (Exception e) { }
    }

    /**
     * Takes the next outgoing packet with a 0 timeout; any exception gives null.
     */
    private JMSPacket fromNetworkLayer()
    {
        try {
            return (JMSPacket)m_oPacketsQueue.deQueue(0);
        } catch (Exception e) {
            return null;
        }
    }

    private void enableNetworkLayer()
    {
        m_bNetworkLayerStatus = true;
    }

    private void disableNetworkLayer()
    {
        m_bNetworkLayerStatus = false;
    }

    /**
     * Arms the standalone-ack deadline half a timeout ahead (2500 / 2 = 1250 ms) unless it is
     * already armed, so repeated arrivals don't push it back.
     */
    private void startAckTimer()
    {
        if (m_lAuxTimer <= 0) {
            m_lAuxTimer   = m_lTick + m_lTimeoutInterval / 2;
            m_iOffset++;
        }
    }

    private void stopAckTimer()
    {
        m_lAuxTimer   = 0;
    }

    /**
     * One-shot: reports expiry once and disarms.
     */
    private boolean checkAckTimer()
    {
        if ((m_lAuxTimer > 0) && (m_lTick >= m_lAuxTimer)) {
            m_lAuxTimer   = 0;
            return true;
        }
        return false;
    }

    /**
     * Arms slot k a full timeout plus the per-tick offset ahead: tick 12350 with offset 1 gives
     * 12350 + 2500 + 1 = 14851. The offset keeps two slots armed in one tick apart so
     * checkTimers() can tell them apart.
     */
    private void startTimer(int k)
    {
        m_lAckTimers[k]  = m_lTick + m_lTimeoutInterval + m_iOffset;
        m_iOffset++;
        recalcTimers();
    }

    private void stopTimer(int k)
    {
        m_lAckTimers[k]    = 0;
        recalcTimers();
    }

    /**
     * When the earliest deadline has passed, finds the slot holding exactly that deadline, stops
     * it, sets m_byOldestFrame to that slot's sequence and reports a timeout. One slot is handled
     * per call, so other expired slots wait for later passes.
     */
    private boolean checkTimers()
    {
        if ((m_lLowestTimer > 0) && (m_lTick >= m_lLowestTimer)) {
            int   i;

            for (i = 0; i < m_lAckTimers.length; i++) {
                if (m_lAckTimers[i] == m_lLowestTimer) {
                    m_lAckTimers[i] = 0;
                    m_byOldestFrame = m_bySeqs[i];  // This frame data has to be retransmitted
                    recalcTimers();
                    return true;
                }
            }
            m_Logger.LogFatal("Impossible. Check_timers failed at " + m_lLowestTimer);
        }
        return false;
    }

    /**
     * Finds the smallest nonzero slot deadline, or 0 when every slot is stopped; Long.MAX_VALUE
     * only seeds the search.
     */
    private void recalcTimers()
    {
        int   i;
        long  t   = Long.MAX_VALUE;

        for (i = 0; i < m_lAckTimers.length; i++) {
            if ((m_lAckTimers[i] > 0) && (m_lAckTimers[i] < t))
                t = m_lAckTimers[i];
        }
        if (t != Long.MAX_VALUE)
            m_lLowestTimer = t;
        else
            m_lLowestTimer = 0;
    }

    /**
     * Restarts the ping deadline; sendFrame() calls it on every send, so a ping goes out only
     * after 30000 ms with nothing sent.
     */
    private void clearPingTimer()
    {
        m_lPingTimer = m_lTick + m_lPingInterval + m_iOffset;
        m_iOffset++;
    }

    /**
     * Unlike the ack timer, expiry rearms the ping timer for the next interval.
     */
    private boolean checkPingTimer()
    {
        if ((m_lPingTimer > 0) && (m_lTick >= m_lPingTimer)) {
            clearPingTimer();
            return true;
        }
        return false;
    }

    private void clearAliveTimer()
    {
        m_lAliveTimer = m_lTick + m_lAliveInterval + m_iOffset;
        m_iOffset++;
    }

    /**
     * Not rearmed on expiry; only clear() and a good arriving frame push it forward.
     */
    private boolean checkAliveTimer()
    {
        if ((m_lAliveTimer > 0) && (m_lTick >= m_lAliveTimer))
            return true;
        return false;
    }

    /**
     * Called on the Receiver thread: queues a parsed frame with a 0 timeout and signals the
     * Sender; false leaves the frame for the caller to release.
     */
    private boolean queueFrame(JMSFrame oFrame)
    {
        boolean  bFrameAppended = false;

        try {
            if (oFrame != null) {
                bFrameAppended = m_oFramesQueue.enQueue(oFrame, 0);
                if (!bFrameAppended)
                    m_Logger.LogFatal("Frames queue out of queue space. Increase MAX_QUEUE and re-make.");
                else
                    m_oSemaphore.release();
            }
        } catch (InterruptedException ex) { }
        return bFrameAppended;
    }

    /**
     * Public entry for outgoing packets: enqueues with the caller's timeout and signals the
     * Sender; false means the queue did not take the packet, including on interruption.
     */
    public boolean queuePacket(JMSPacket oPacket, long lTimeout)
    {
        boolean  bPacketAppended = false;

        try {
            if (oPacket != null) {
                bPacketAppended = m_oPacketsQueue.enQueue(oPacket, lTimeout);
                if (!bPacketAppended)
                    m_Logger.LogFatal("Packets queue out of queue space. Increase MAX_QUEUE and re-make.");
                else
                    m_oSemaphore.release();
            }
        } catch (InterruptedException ex) { }
        return bPacketAppended;
    }

    /**
     * Dequeues the next received frame into m_oLastFrame and classifies it: EVENT_CKSUM_ERR (2)
     * when the CRC fails or garbling is simulated, otherwise EVENT_FRAME_ARRIVAL (1), counting
     * good and bad data and ack frames. Any exception leaves EVENT_NONE.
     */
    private int frameType()
    {
        int iEvent        = EVENT_NONE;
        int iGarbled      = 0;

        try {
            m_oLastFrame  = (JMSFrame)m_oFramesQueue.deQueue(0);

            if (m_iGarbled > 0)
                iGarbled      = rand() % 100;
            if ((m_iGarbled > 0) && (iGarbled <= m_iGarbled) || !m_oLastFrame.chkCrc()) {
                iEvent        = 2;
                if (m_oLastFrame.m_byType == 1)
                    m_iBadDataRecd++;
                else if (m_oLastFrame.m_byType == 2)
                    m_iBadAcksRecd++;
                if ((m_iDebugFlags & RECEIVES) != 0)
                    m_Logger.LogDebug("Got BAD  frame: " + m_oLastFrame.toString());
            } else {
                iEvent        = 1;
                if (m_oLastFrame.m_byType == 1)
                    m_iGoodDataRecd++;
                else if (m_oLastFrame.m_byType == 2)
                    m_iGoodAcksRecd++;
                if ((m_iDebugFlags & RECEIVES) != 0)
                    m_Logger.LogDebug("Got GOOD frame: " + m_oLastFrame.toString());
            }
        } catch (Exception e) { }
        return iEvent;
    }

    /**
     * Waits for and picks the single next event in fixed priority: alive timeout, ping timeout,
     * ack timeout, a queued frame, a queued packet while the window has room, then a
     * retransmission timeout.
     */
    private int pickEvent()
    {
        long    lTimeout         = -1;

        // Wait for an event to happen; return its type.
        m_iOffset   = 0;
        m_lTick     = ((System.currentTimeMillis() + DELTA/2) / DELTA) * DELTA;
        // Waits until the nearer of the retransmission and ack deadlines, else 2500 ms. Example:
        // tick 10000, retransmission at 12500 and ack at 11250 gives 1250 ms. Ping and alive
        // deadlines are not part of this choice, so they are noticed after the wait.
        if ((m_lLowestTimer > 0) && (m_lAuxTimer > 0)) {
            if (m_lLowestTimer <= m_lAuxTimer)
                lTimeout  = m_lLowestTimer - m_lTick;
            else
                lTimeout  = m_lAuxTimer - m_lTick;
        } else {
            if (m_lLowestTimer > 0)
                lTimeout  = m_lLowestTimer - m_lTick;
            else if (m_lAuxTimer > 0)
                lTimeout  = m_lAuxTimer - m_lTick;
            else
                lTimeout  = m_lTimeoutInterval;
        }
        // A deadline at or before the tick gives a non-positive wait, so the semaphore is skipped
        // and events are checked at once.
        if (lTimeout > 0) {
                try {
                    m_oSemaphore.acquire(lTimeout);
                } catch (Exception e) { }
            m_lTick     = ((System.currentTimeMillis() + DELTA/2) / DELTA) * DELTA;
        }

        if (checkAliveTimer())
            return EVENT_ALIVE_TIMEOUT;

        if (checkPingTimer())
            return EVENT_PING_TIMEOUT;

        if (checkAckTimer())
            return EVENT_ACK_TIMEOUT;

        // Cleared so fromPhysicalLayer() never returns a frame from a previous pass.
        m_oLastFrame = null;
        if (m_oFramesQueue.getSize() > 0)
            return frameType();

        if (m_bNetworkLayerStatus && (m_oPacketsQueue.getSize() > 0))
            return EVENT_NETWORK_LAYER_READY;

        // Checked last, so queued frames and packets are handled before a retransmission.
        if (checkTimers())
            return EVENT_TIMEOUT;

        return EVENT_NONE;
    }

    /**
     * Wraps pickEvent() with per-event bookkeeping: clears the retransmission flag, dumps
     * statistics on PERIODIC, counts each timeout kind and marks EVENT_TIMEOUT so the resend is
     * tallied as a retransmission.
     */
    private int waitForEvent()
    {
        if (m_iSeq < 0)
            m_iSeq  = m_byOldestFrame;
        m_bRetransmitting    = false;
        int event = pickEvent();

        if (((m_iDebugFlags & PERIODIC) != 0) && (m_lDebugTick <= m_lTick)) {
            // Next dump at the following multiple of 10000: tick 123450 gives 123450 - 3450 +
            // 10000 = 130000.
            m_lDebugTick   = m_lTick - (m_lTick % SHOW_STAT_INTERVAL) + SHOW_STAT_INTERVAL;
            printStatistics();
        }

        // Can we have a timeout event?
        if (event == EVENT_TIMEOUT) {
            // Keep track of how many timers went off that had to be retransmitted
            m_iTimeouts++;
            m_bRetransmitting = true;

            if ((m_iDebugFlags & TIMEOUTS) != 0)
                m_Logger.LogDebug("Got timeout for frame " + m_byOldestFrame);
        } else if (event == EVENT_ACK_TIMEOUT) {
            m_iAckTimeouts++;
            if ((m_iDebugFlags & TIMEOUTS) != 0)
                m_Logger.LogDebug("Got ack timeout");
        } else if (event == EVENT_PING_TIMEOUT) {
            m_iPingTimeouts++;
            if ((m_iDebugFlags & TIMEOUTS) != 0)
                m_Logger.LogDebug("Got ping timeout");
        } else if (event == EVENT_ALIVE_TIMEOUT) {
            m_iAliveTimeouts++;
            if ((m_iDebugFlags & TIMEOUTS) != 0)
                m_Logger.LogDebug("Got alive timeout");
        }

        return event;
    }

    // Increment a sequence space number
    private byte inc(byte k)
    {
        // Values 0..6 step up by one; 7 and anything outside 0..6, including negatives, yield 0.
        if ((k >= 0) && (k < MAX_SEQ))
            k++;
        else
            k = 0;
        return k;
    }

    // Determine if b is within [a,c[ in the circular sequence space
    private boolean between(byte a, byte b, byte c)
    {
        // Three cases: no wrap (a <= b < c), wrap with b at or past a, wrap with b below c. a=6,
        // b=0, c=2 is true by the third; a == c is an empty window and gives false for any b.
        return ((a <= b) && (b < c)) || (c < a && a <= b) || (b < c && c < a);
    }

    // Construct and send a data, ack, nak or ping frame
    private void sendFrame(byte byFrameType, byte byFrameNum, byte byFrameExpected, JMSPacket[] oPacketBuffer)
    {
        // Builds and sends one frame. A data frame uses the frame of the packet in slot num %
        // NR_BUFS; every other type, or an empty slot, reuses the shared dummy frame. Every frame
        // piggybacks an ack, so the standalone-ack timer is stopped and the ping timer restarted
        // after sending.
        JMSFrame      oFrame = null;

        if (byFrameType == 1) {
            if (oPacketBuffer[(byFrameNum % NR_BUFS)] != null)
                oFrame  = oPacketBuffer[(byFrameNum % NR_BUFS)].getFrame();
            else
                oFrame  = m_oDummyFrame;
        } else
            oFrame  = m_oDummyFrame;
        oFrame.m_byType = byFrameType;
        oFrame.m_bySeq  = byFrameNum; // only meaningful for DATA frames
        // Ack is the sequence before m_byFrameExpected, mod 8: expecting 0 acks 7, expecting 3
        // acks 2.
        oFrame.m_byAck  = (byte)((byFrameExpected + MAX_SEQ) % (MAX_SEQ + 1)); // last frame received in order

        if (byFrameType == 3)
            m_bNoNak  = false; // one nak per frame, please

        // updateCrc() runs after the header fields are written, so it sees their final values.
        oFrame.updateCrc();
        toPhysicalLayer(oFrame); // transmit the frame
        // Each data send, first or repeated, restarts that slot's retransmission timer.
        if (byFrameType == 1)
            startTimer(byFrameNum % NR_BUFS);
        stopAckTimer(); // no need for separate ack frame
        clearPingTimer(); // no need to ping for aliveness
    }

    /**
     * Source of the loss and garbling draws; returns 0.
     */
    private int rand()
    {
        return 0;
    }

    /**
     * Logs every counter at debug level; called from waitForEvent() when the PERIODIC flag is set.
     */
    private void printStatistics()
    {
        m_Logger.LogDebug("### S T A T I S T I C S   U P D A T E ###");
        m_Logger.LogDebug("Total data frames sent:  " + m_iDataSent);
        m_Logger.LogDebug("Data frames lost:        " + m_iDataLost);
        m_Logger.LogDebug("Data frames not lost:    " + m_iDataNotLost);
        m_Logger.LogDebug("Frames retransmitted:    " + m_iDataRetransmitted);
        m_Logger.LogDebug("Good ack frames rec'd:   " + m_iGoodAcksRecd);
        m_Logger.LogDebug("Bad ack frames rec'd:    " + m_iBadAcksRecd);
        m_Logger.LogDebug("");
        m_Logger.LogDebug("Good data frames rec'd:  " + m_iGoodDataRecd);
        m_Logger.LogDebug("Bad data frames rec'd:   " + m_iBadDataRecd);
        m_Logger.LogDebug("Payloads accepted:       " + m_iPayloadsAccepted);
        m_Logger.LogDebug("Total ack frames sent:   " + m_iAcksSent);
        m_Logger.LogDebug("Ack frames lost:         " + m_iAcksLost);
        m_Logger.LogDebug("Ack frames not lost:     " + m_iAcksNotLost);
        m_Logger.LogDebug("");
        m_Logger.LogDebug("Timeouts:                " + m_iTimeouts);
        m_Logger.LogDebug("Ack timeouts:            " + m_iAckTimeouts);
        m_Logger.LogDebug("Ping timeouts:           " + m_iPingTimeouts);
        m_Logger.LogDebug("Alive timeouts:          " + m_iAliveTimeouts);
        m_Logger.LogDebug("");
        m_Logger.LogDebug("Pool size:               " + m_oJMSPool.size());
        m_Logger.LogDebug("#########################################");
   }

    /**
     * Handles one event per call on the Sender thread, then opens or closes the network layer by
     * whether the send window has a free slot. Frame type literals are 1 data, 2 ack, 3 nak, 4
     * ping.
     */
    private void runProtocol()
    {
        JMSFrame  oFrame      = null;
        byte      byFrameAck  = 0;
        boolean   byReleaseFrame = false;

        switch(waitForEvent()) {
        case EVENT_NONE:
            break;

        // The peer sent no good frame for the alive interval; disconnecting ends the Sender loop.
        case EVENT_ALIVE_TIMEOUT:
            disconnect();
            break;

        case EVENT_PING_TIMEOUT:
            sendFrame((byte)4, (byte)0, m_byFrameExpected, m_oOutBuf); // ping frame
            break;

        // Resends the frame checkTimers() picked, with the current ack.
        case EVENT_TIMEOUT:
            sendFrame((byte)1, m_byOldestFrame, m_byFrameExpected, m_oOutBuf);
            break;

        case EVENT_ACK_TIMEOUT:
            sendFrame((byte)2,  (byte)0, m_byFrameExpected, m_oOutBuf);
            break;

        // This event is only picked while m_iBuffered < NR_BUFS, so slot next % NR_BUFS holds no
        // unacknowledged packet.
        case EVENT_NETWORK_LAYER_READY:
            m_iBuffered++;                          // one more frame is buffered
            m_oOutBuf[(m_byNextFrameToSend % NR_BUFS)] = fromNetworkLayer();  // fetch new packet
            sendFrame((byte)1, m_byNextFrameToSend, m_byFrameExpected, m_oOutBuf);  // transmit the frame
            m_byNextFrameToSend  = inc(m_byNextFrameToSend); // advance upper edge of the window
            break;

        case EVENT_FRAME_ARRIVAL:
            oFrame                    = fromPhysicalLayer();
            byFrameAck                = oFrame.m_byAck;
            byReleaseFrame            = true;
            if (oFrame.m_byType == 1) {
                // Out-of-order data draws one nak for the expected frame; in-order data, or
                // further out-of-order frames after that nak, arm the standalone-ack timer
                // instead.
                if ((oFrame.m_bySeq != m_byFrameExpected) && m_bNoNak)
                    sendFrame((byte)3, (byte)0, m_byFrameExpected, m_oOutBuf);
                else
                    startAckTimer();
                // Accepted only inside the receive window and when not already buffered;
                // duplicates and out-of-window frames only contribute their ack.
                if (between(m_byFrameExpected, oFrame.m_bySeq, m_byTooFar) && !m_byArrived[(oFrame.m_bySeq % NR_BUFS)]) {
                    // Not released below, since its packet is now held in m_oInBuf.
                    byReleaseFrame                = false;
                    m_byArrived[(oFrame.m_bySeq % NR_BUFS)] = true; // mark buffer as full
                    m_oInBuf[(oFrame.m_bySeq % NR_BUFS)]    = oFrame.getPacket(); // insert data into buffer
                    // Delivers every consecutive buffered packet from the expected sequence,
                    // sliding both receive edges one step each. Expecting 2 with 3 and 4 buffered,
                    // arrival of 2 delivers 2, 3, 4 and leaves 5 expected.
                    while (m_byArrived[(m_byFrameExpected % NR_BUFS)]) {
                        toNetworkLayer(m_oInBuf[(m_byFrameExpected % NR_BUFS)]);
                        m_bNoNak                  = true;
                        m_byArrived[(m_byFrameExpected % NR_BUFS)] = false;
                        m_byFrameExpected = inc(m_byFrameExpected); // advance lower edge of receiver's window
                        m_byTooFar        = inc(m_byTooFar); // advance upper edge of receiver's window
                        startAckTimer(); // to see if a separate ack is needed
                    }
                }
            } else if ((oFrame.m_byType == 3) && between(m_byAckExpected, (byte)((byFrameAck + 1) % (MAX_SEQ + 1)), m_byNextFrameToSend))
                sendFrame((byte)1, (byte)((byFrameAck + 1) % (MAX_SEQ + 1)), m_byFrameExpected, m_oOutBuf);

            // A nak (type 3) carrying ack a asks for a + 1, resent above if still unacknowledged.
            // The cumulative ack then frees every slot from m_byAckExpected up to and including
            // it: ackExpected 2, next 5, ack 3 release 2 and 3, leaving 4.
            while (between(m_byAckExpected, byFrameAck, m_byNextFrameToSend)) {
                m_oJMSPool.release(m_oOutBuf[(m_byAckExpected % NR_BUFS)]);
                m_iBuffered--;            // one frame fewer buffered
                stopTimer(m_byAckExpected % NR_BUFS); // frame arrived intact
                m_byAckExpected = inc(m_byAckExpected); // advance lower edge of sender's window
            }
            if (byReleaseFrame)
                m_oJMSPool.release(oFrame);
            // Any good frame, including acks and pings, counts as proof the peer is alive.
            clearAliveTimer();
            break;

        // Naks a damaged frame at most once per expected sequence, then returns it to the pool.
        case EVENT_CKSUM_ERR:
            if (m_bNoNak)
                sendFrame((byte)3, (byte)0, m_byFrameExpected, m_oOutBuf); // damaged frame
            oFrame  = fromPhysicalLayer();
            m_oJMSPool.release(oFrame);
            break;
        }

        // Caps outstanding data frames at NR_BUFS (4).
        if (m_iBuffered < NR_BUFS)
            enableNetworkLayer();
        else
            disableNetworkLayer();
    }

    /**
     * Stops the Receiver, closes the socket and drops the datagram packets; synchronized with
     * connect(). Clearing m_bConnectionFault after a live connection lets the next connect failure
     * log again.
     */
    private synchronized void disconnect()
    {
        try {
            if (m_oReceiverThread != null)
                m_oReceiverThread.shutdown();
            if (m_oSocket != null)
                m_oSocket.close();
        } catch (Exception e) { }
        if (m_bConnected)
            m_bConnectionFault    = false;
        m_oReceiverThread = null;
        m_oSocket             = null;
        m_oTxDatagramPacket     = null;
        m_oRxDatagramPacket     = null;
        m_bConnected          = false;
    }

    /**
     * Binds a socket to the local port, prepares datagram packets aimed at the peer, clears
     * protocol state and starts the Receiver. Failures log only while m_bConnectionFault is false,
     * so repeated failures log once, and the finally block tears down anything partly opened.
     */
    private synchronized void connect()
    {
        m_Logger.LogDebug("UDP Channel Connecting...");
        try {
            m_bConnected          = false;
            m_oSocket             = new DatagramSocket(m_iLocalPort);
            if (m_oSocket != null) {
                if (m_bySendBuffer == null)
                    m_bySendBuffer  = new byte[2104];
                if (m_byReceiveBuffer == null)
                    m_byReceiveBuffer  = new byte[2104];
                m_oSocket.setSoTimeout(RECEIVER_TIMEOUT);
                m_oTxDatagramPacket  = new DatagramPacket(m_bySendBuffer, m_bySendBuffer.length);
                m_oRxDatagramPacket  = new DatagramPacket(m_byReceiveBuffer, m_byReceiveBuffer.length);
                if ((m_oTxDatagramPacket != null) && (m_oRxDatagramPacket != null)) {
                    // Name lookup can throw here; the generic catch then logs it as a missing
                    // reply.
                    m_oTxDatagramPacket.setAddress(InetAddress.getByName(m_sConnectionAddress));
                    m_oTxDatagramPacket.setPort(m_iConnectionPort);
                    // Runs before the Receiver exists, so the queues it drains hold nothing from
                    // this connection.
                    clear();
                    m_bConnectionFault    = false;
                    m_bConnected          = true;

                    // The key is derived from the local port and used by both the Receiver's
                    // decrypt and toPhysicalLayer()'s encrypt.
                    m_iEncryptionKey  = TorbevexCrypt.genKey(m_iLocalPort);
                    m_oReceiverThread = new Receiver(this);
                    ThreadUtilities.startDaemon(m_oReceiverThread);
                    m_Logger.LogInfo("<<<<<<<<<< connection successful over UDP port " + Long.toString(m_iLocalPort) + " >>>>>>>>>>");
                } else {
                    if (!m_bConnectionFault) {
                        m_bConnectionFault    = true;

                        if (m_oTxDatagramPacket == null)
                            m_Logger.LogError("Connection failed, invalid m_oTxDatagramPacket");
                        if (m_oRxDatagramPacket == null)
                            m_Logger.LogError("Connection failed, invalid m_oRxDatagramPacket");
                    }
                }
            } else {
                if (!m_bConnectionFault) {
                    m_bConnectionFault    = true;

                    m_Logger.LogError("Connection failed, socket not available");
                }
            }
        } catch (SocketException s) {
            if (!m_bConnectionFault) {
                m_bConnectionFault    = true;

                m_Logger.LogWarning("Connection failed, socket could not be opened");
            }
        } catch (Exception e) {
            if (!m_bConnectionFault) {
                m_bConnectionFault    = true;

                m_Logger.LogWarning("Connection failed, no reply received in time");
            }
        } finally {
            if (!m_bConnected)
                disconnect();
        }
    }

    /**
     * Stores the connection settings only; pool, queues, socket and threads are created by init().
     */
    public JMSDatalink2(String sMachineId, String sConnectionAddress, int iConnectionPort, int iLocalPort, boolean bUseEncryption, Logger oLogParent)
    {
        super("JMSDataLink2", oLogParent);
        m_bUseEncryption      = bUseEncryption;
        m_iLocalPort          = iLocalPort;
        m_iConnectionPort     = iConnectionPort;
        m_iConnectionInterval = 15000; // ms
        m_iEncryptionKey      = 0;
        m_bySendBuffer        = null;
        m_byReceiveBuffer     = null;
        m_sConnectionId       = sMachineId;
        m_sConnectionAddress  = sConnectionAddress;
        m_oJMSDatagrams       = null;
        m_oJMSPool            = null;
        m_oSocket             = null;
        m_oTxDatagramPacket     = null;
        m_oRxDatagramPacket     = null;
        m_oReceiverThread     = null;
        m_oSenderThread       = null;
    }

    /**
     * Allocates the pool, queues, semaphore and per-slot arrays before connect(), whose clear()
     * uses them, then starts the Sender. If connect() failed, the Sender finds isConnected() false
     * and exits after one disconnect.
     */
    @Override
    public void init() throws Exception
    {
        try {
            m_oJMSPool        = new JMSPool();
            m_oDummyFrame     = new JMSFrame();

            m_lAckTimers      = new long[NR_BUFS];
            m_bySeqs          = new byte[NR_BUFS];

            m_byArrived       = new boolean[NR_BUFS];
            m_oSemaphore      = new Semaphore();
            m_oJMSDatagrams   = new Hashtable();
            m_oFramesQueue    = new BlockingQueue(MAX_QUEUE);
            m_oPacketsQueue   = new BlockingQueue(MAX_QUEUE);

            m_oOutBuf         = new JMSPacket[NR_BUFS];
            m_oInBuf          = new JMSPacket[NR_BUFS];

            connect();

            m_oSenderThread   = new Sender(this);
            ThreadUtilities.startDaemon(m_oSenderThread);

            setReady(true);
        } catch(Exception e) {
            throw e;
        }
    }

    /**
     * Shuts down the Sender thread, whose loop end disconnects the link, then runs the parent
     * shutdown and nulls every reference.
     */
    @Override
    public void shutdown()
    {
        try {
            if (m_oSenderThread != null)
                m_oSenderThread.shutdown();
        } catch (Exception e) {
        } finally {
            super.shutdown();
            m_bySeqs          = null;
            m_lAckTimers      = null;
            m_oLastFrame      = null;
            m_oDummyFrame     = null;
            m_oFramesQueue    = null;
            m_oPacketsQueue   = null;
            m_oSemaphore      = null;
            m_byArrived       = null;
            m_oOutBuf         = null;
            m_oInBuf          = null;
            m_bySendBuffer    = null;
            m_byReceiveBuffer = null;
            m_sConnectionId   = null;
            m_sConnectionAddress = null;
            m_oJMSDatagrams   = null;
            m_oJMSPool        = null;
            m_oSocket         = null;
            m_oTxDatagramPacket = null;
            m_oRxDatagramPacket = null;
            m_oReceiverThread = null;
            m_oSenderThread   = null;
        }
    }

    @Override
    public boolean isConnected()
    {
        return m_bConnected;
    }

    /**
     * Maps a name to the datagram that receives packets addressed to it; a repeated name replaces
     * the earlier entry. Hashtable rejects null keys and values, so a null argument is logged and
     * false returned.
     */
    @Override
    public boolean registerDatagram(String sName, JMSDatagram oDatagram)
    {
        boolean   bRegistration   = false;

        try {
            m_oJMSDatagrams.put(sName, oDatagram);
            bRegistration   = true;
        } catch (Exception e) {
            m_Logger.LogError("Unable to register " + sName + " datagram");
        }
        return bRegistration;
    }

    /**
     * Pool from which frames are acquired and to which packets and frames are released.
     */
    public JMSPool getPool()
    {
        return m_oJMSPool;
    }

    @Override
    public int getVersion()
    {
		return 2;
	}
}
