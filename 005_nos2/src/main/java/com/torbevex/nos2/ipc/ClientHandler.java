/*
 * Serves one connected socket client on its own daemon thread, reading text lines and treating
 * each one as a command against the owning CommandServer. One prefix ends the session, one stores
 * a key=value pair through putValue, and one looks up a value through getValue and writes it back
 * as a reply line. Keys this client stored successfully are remembered, and when the loop ends for
 * any reason each one is passed to CommandServer.restoreValue before the streams and socket close.
 * The handler then removes itself from the server's client list, and awaitStop lets another thread
 * request that end and wait briefly for it.
 */
package com.torbevex.nos2.ipc;

import com.torbevex.nos2.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Vector;

class ClientHandler extends Thread
{
    final CommandServer server;
    private Socket socket;
    private PrintWriter writer;
    private BufferedReader reader;
    private Logger logger;
    /**
     * Loop condition for run; it is cleared by the quit prefix, by three failed reads in a row, or
     * by awaitStop.
     */
    private boolean running;
    /**
     * True only while run executes, set on entry and cleared last in finally, so awaitStop called
     * before start returns at once.
     */
    private boolean alive;
    /**
     * Keys whose putValue returned true, in arrival order; each success appends, so a key set
     * twice is listed and restored twice.
     */
    private Vector pendingKeys;
    /**
     * Filled once by the static initializer: indexes 0, 5 and 2 are the command prefixes, 6 and 7
     * the thread and logger names, and 1, 3 and 4 log messages.
     */
    private static String[] strings;
    
    ClientHandler(CommandServer server, int clientNumber, Socket socket, final Logger logger) {
        this.server = server;
        this.socket = socket;
        // The given logger is wrapped in a new Logger named by strings[7], so this field is
        // non-null until the end of run.
        this.logger = new Logger(ClientHandler.strings[7], logger);
        this.pendingKeys = new Vector();
        this.running = true;
        this.alive = false;
        this.setName(ClientHandler.strings[6] + clientNumber);
        this.setPriority(Thread.NORM_PRIORITY);
        // A daemon thread, so an open client connection does not keep the JVM running.
        this.setDaemon(true);
    }
    
    @Override
    public void run() {
        this.alive = true;
        try {
            try {
                if (this.logger != null) {
                    this.logger.LogInfo(ClientHandler.strings[1]);
                }
                this.socket.setKeepAlive(true);
                // Auto-flush is on, so each println reply is sent at once.
                this.writer = new PrintWriter(this.socket.getOutputStream(), true);
                this.reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
                if (this.logger != null) {
                    this.logger.LogInfo(ClientHandler.strings[3]);
                }
                String line = null;
                // Counts consecutive reads that returned null or threw IOException; any received
                // line resets it to zero.
                int emptyReads = 0;
                while (this.running) {
                    try {
                        line = this.reader.readLine();
                        if (line != null) {
                            emptyReads = 0;
                            if (line.startsWith(ClientHandler.strings[0])) {
                                this.running = false;
                            }
                            else if (line.startsWith(ClientHandler.strings[5])) {
                                // the part between the 4-character command and '=' is the key, the rest the value
                                final int index = line.indexOf(61);
                                final int length = line.length();
                                // Skips lines where '=' is missing (indexOf gives -1) or lies
                                // inside the prefix. For example, the prefix plus "foo=bar" gives
                                // index 7, key "foo" and value "bar", while the prefix plus "=x"
                                // gives index 4 and an empty key that is still passed on.
                                if (index < 4) {
                                    continue;
                                }
                                final String key = line.substring(4, index);
                                final String value = line.substring(index + 1, length);
                                // Only a key the server accepted is recorded for restore; a
                                // refused one is dropped without any reply.
                                if (this.server.putValue(key, value)) {
                                    this.pendingKeys.add(key);
                                }
                                else {
                                    continue;
                                }
                            }
                            else if (line.startsWith(ClientHandler.strings[2])) {
                                // Everything after the four-character prefix is the key, and the
                                // reply line is whatever getValue returns.
                                final String reply = this.server.getValue(line.substring(4, line.length()));
                                this.writer.println(reply);
                            }
                            else {
                                // Lines matching no prefix are ignored and get no reply.
                                continue;
                            }
                        }
                        else if (++emptyReads >= 3) {
                            this.running = false;
                        }
                    }
                    catch (IOException ex) {
                        if (++emptyReads >= 3) {
                            this.running = false;
                        }
                    }
                    catch (Throwable t) {
                        this.logger.LogThrown(null, t);
                    }
                }
            }
            catch (Throwable t2) {
                if (this.logger != null) {
                    this.logger.LogThrown(null, t2);
                }
            }
        }
        finally {
            if (this.logger != null) {
                this.logger.LogInfo(ClientHandler.strings[4]);
            }
            // hand every key this client set back to the server
            if (this.pendingKeys != null) {
                // Each key is restored under the server's values lock, taken separately for every
                // key, using the server's values and defaults as reached through its static
                // accessors.
                for (int i = 0; i < this.pendingKeys.size(); ++i) {
                    synchronized (CommandServer.accessValues(this.server)) {
                        CommandServer.restoreValue(this.server, CommandServer.accessValues(this.server), CommandServer.accessDefaults(this.server), (String)this.pendingKeys.elementAt(i));
                    }
                }
                this.pendingKeys.removeAllElements();
            }
            // Each close has its own try, so a failure does not stop the later cleanup. The same
            // holds for a null field left when run failed before the streams were opened.
            try {
                this.writer.close();
                this.writer = null;
            }
            catch (Throwable t3) {}
            try {
                this.reader.close();
                this.reader = null;
            }
            catch (Throwable t4) {}
            try {
                this.socket.close();
                this.socket = null;
            }
            catch (Throwable t5) {}
            try {
                // The client list is locked while this handler removes itself, matching how the
                // server guards that list.
                synchronized (CommandServer.accessClients(this.server)) {
                    CommandServer.accessClients(this.server).removeElement(this);
                }
            }
            catch (Throwable t6) {}
            this.pendingKeys = null;
            this.logger = null;
            // Cleared last, so awaitStop sees the thread as finished only after all cleanup has
            // run.
            this.alive = false;
        }
    }
    
    // asks the thread to stop and waits up to two seconds for it to end
    public void awaitStop() {
        try {
            // Takes effect only when a blocked readLine returns, since the loop checks the flag
            // between reads.
            this.running = false;
            final long start = System.currentTimeMillis();
            while (this.alive) {
                final long now = System.currentTimeMillis();
                // start > now guards against a clock set backwards; otherwise the wait gives up
                // once 2000 ms have passed, even if the thread is still alive.
                if (start > now || now - start >= 2000L) {
                    return;
                }
                // sleep is static, so this pauses the calling thread, not the handler; polls run
                // every 500 ms.
                this.sleep(500L);
            }
        }
        catch (Throwable t) {}
    }
    
    static {
        // Builds the eight strings: each literal's characters are XORed in place with one of five
        // values chosen by index mod 5, then interned.
        final String[] strings2 = new String[8];
        final String s = "w]i/";

        final char[] charArray = s.toCharArray();
        int i = charArray.length;
        char[] charArray2 = charArray;
        int n3 = 0;
        while (i > n3) {
            final char ch = charArray2[n3];
            final char n = (char)(ch ^ (n3 % 5 != 0 ? (n3 % 5 != 1 ? (n3 % 5 != 2 ? (n3 % 5 != 3 ? 100 : 123) : 32) : 8) : 38));
            charArray2[n3] = n;
            ++n3;
            i = charArray2.length;
        }
        strings2[0] = new String(charArray2).intern();
        final String s2 = "edI\036\012R(C\024\012HmC\017\001B";

        final char[] charArray3 = s2.toCharArray();
         i = charArray3.length;
        charArray2 = charArray3;
         n3 = 0;
        while (i > n3) {
            final char ch2 = charArray2[n3];
            final char n2 = (char)(ch2 ^ (n3 % 5 != 0 ? (n3 % 5 != 1 ? (n3 % 5 != 2 ? (n3 % 5 != 3 ? 100 : 123) : 32) : 8) : 38));
            charArray2[n3] = n2;
            ++n3;
            i = charArray2.length;
        }
        strings2[1] = new String(charArray2).intern();
        final String s3 = "aMt["

        ;
        final char[] charArray4 = s3.toCharArray();


         i = charArray4.length;
        charArray2 = charArray4;
         n3 = 0;
        while (i > n3) {
            final char ch = charArray2[n3];
            final char n = (char)(ch ^ (n3 % 5 != 0 ? (n3 % 5 != 1 ? (n3 % 5 != 2 ? (n3 % 5 != 3 ? 100 : 123) : 32) : 8) : 38));
            charArray2[n3] = n;
            ++n3;
            i = charArray2.length;
        }
        strings2[2] = new String(charArray2).intern();
        final String s4 = "edI\036\012R(S\017\026CiM\010DTmA\037\035";

        final char[] charArray5 = s4.toCharArray();
         i = charArray5.length;
        charArray2 = charArray5;
         n3 = 0;
        while (i > n3) {
            final char ch = charArray2[n3];
            final char n = (char)(ch ^ (n3 % 5 != 0 ? (n3 % 5 != 1 ? (n3 % 5 != 2 ? (n3 % 5 != 3 ? 100 : 123) : 32) : 8) : 38));
            charArray2[n3] = n;
            ++n3;
            i = charArray2.length;
        }
        strings2[3] = new String(charArray2).intern();
        final String s5 = "edI\036\012R(D\022\027EgN\025\001E|E\037";

        final char[] charArray6 = s5.toCharArray();
         i = charArray6.length;
        charArray2 = charArray6;
         n3 = 0;
        while (i > n3) {
            final char ch = charArray2[n3];
            final char n = (char)(ch ^ (n3 % 5 != 0 ? (n3 % 5 != 1 ? (n3 % 5 != 2 ? (n3 % 5 != 3 ? 100 : 123) : 32) : 8) : 38));
            charArray2[n3] = n;
            ++n3;
            i = charArray2.length;
        }
        strings2[4] = new String(charArray2).intern();
        final String s6 = "uMt["

        ;
        final char[] charArray7 = s6.toCharArray();
         i = charArray7.length;
        charArray2 = charArray7;
         n3 = 0;
        while (i > n3) {
            final char ch = charArray2[n3];
            final char n = (char)(ch ^ (n3 % 5 != 0 ? (n3 % 5 != 1 ? (n3 % 5 != 2 ? (n3 % 5 != 3 ? 100 : 123) : 32) : 8) : 38));
            charArray2[n3] = n;
            ++n3;
            i = charArray2.length;
        }
        strings2[5] = new String(charArray2).intern();
        final String s7 = "edI\036\012R@A\025\000JmRV"

        ;
        final char[] charArray8 = s7.toCharArray();
        i = charArray8.length;
        charArray2 = charArray8;
        n3 = 0;
        while (i > n3) {
            final char ch = charArray2[n3];
            final char n = (char)(ch ^ (n3 % 5 != 0 ? (n3 % 5 != 1 ? (n3 % 5 != 2 ? (n3 % 5 != 3 ? 100 : 123) : 32) : 8) : 38));
            charArray2[n3] = n;
            ++n3;
            i = charArray2.length;
        }
        strings2[6] = new String(charArray2).intern();
        final String s8 = "edI\036\012R@A\025\000JmR";

        final char[] charArray9 = s8.toCharArray();
         i = charArray9.length;
        charArray2 = charArray9;
         n3 = 0;
        while (i > n3) {
            final char ch = charArray2[n3];
            final char n = (char)(ch ^ (n3 % 5 != 0 ? (n3 % 5 != 1 ? (n3 % 5 != 2 ? (n3 % 5 != 3 ? 100 : 123) : 32) : 8) : 38));
            charArray2[n3] = n;
            ++n3;
            i = charArray2.length;
        }
        strings2[7] = new String(charArray2).intern();
        // Published only after all eight entries are set.
        ClientHandler.strings = strings2;
    }
}
