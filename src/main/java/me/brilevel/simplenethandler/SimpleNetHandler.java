package me.brilevel.simplenethandler;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles a socket connection to a given address and port
 * It connects and disconnects automatically when activated or deactivated respectively
 * The close method closes all resources used by this object
 */
public abstract class SimpleNetHandler {

    private final Logger logger = LoggerFactory.getLogger("SimpleNetHandler");

    // The address to connect to
    private String address;

    // The port to connect to
    private int port;

    // The socket used for this connection
    private Socket socket;

    // Lock for the input thread when waiting for activation
    private final Object activeLock = new Object();

    // Lock guarding the socket
    private final Object connectionLock = new Object();

    // Whether the input thread should connect and read from the socket
    public volatile boolean active = false;

    // Set once the handler has been closed
    public volatile boolean closed = false;

    // If set to true (default, value can be changed by setter), the socket will be closed if the handler isn't active
    private boolean closeSocketIfDeactivated = true;

    /**
     * Creates a new NetHandler and starts the InputThread in deactive state
     */
    public SimpleNetHandler() {
        // The thread starts idle and reads the address and port only after activate(), so the
        // two-argument constructor can set them after the thread starts.
        new InputThread().start();
    }

    /**
     * Creates a new NetHandler with given address and port and starts the InputThread in deactive state
     *
     * @param address - the address to connect to
     * @param port    - the port to connect to
     */
    public SimpleNetHandler(String address, int port) {
        this();
        this.address = address;
        this.port = port;
    }

    /**
     * @param address - the address to connect to
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * @param port - the port to connect to
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @param closeSocketIfDeactivated - if true, the socket will close if handler is deactivated
     */
    public void setCloseSocketIfDeactivated(boolean closeSocketIfDeactivated) {
        this.closeSocketIfDeactivated = closeSocketIfDeactivated;
    }

    /**
     * Writes the bytes asynchronously in a separate thread, unless the handler is closed and not active
     *
     * @param bytes - the bytes to write
     */
    public void write(byte[] bytes) {
        new OutputThread(bytes).start();
    }

    /**
     * Activates this handler - the input thread will connect and start reading
     */
    public void activate() {
        if (!active) {
            active = true;
            synchronized (activeLock) {
                activeLock.notify();
            }
        }
    }

    /**
     * Deactivates this handler - the input thread will stop reading and wait for activation
     */
    public void deactivate() {
        active = false;
    }

    /**
     * This method will be called in a separate thread and can read the InputStream
     *
     * @param stream - the stream to read from
     * @return true if this handler should be deactivated after reading is done
     * @throws Exception - the problem occurred when reading
     */
    public abstract boolean read(InputStream stream) throws Exception;

    /**
     * This thread connects and reads from the socket while the handler is active
     */
    private class InputThread extends Thread {

        @Override
        public void run() {
            while (true) {
                if (active) {
                    if (connect()) {
                        try {
                            // read() runs on this thread. Returning false while still active calls
                            // read() again on the same socket, because connect() reuses an open
                            // one.
                            if (read(socket.getInputStream())) {
                                deactivate();
                            }
                        } catch (Exception e) {
                            // Deactivating can close the socket from another thread, which makes a
                            // blocked read throw. That is expected, so it is not logged, and the
                            // loop checks the state again.
                            if (!active) {
                                logger.debug("Reading error when inactive. Not logging it.");
                                continue;
                            }
                            logger.error("Error when trying to read", e);
                            // The connection may be broken, for one because the peer reset it, so
                            // it is closed and the next connect() opens a new one.
                            synchronized (connectionLock) {
                                closeSocket();
                            }
                        }
                    }
                } else if (closed) {
                    // This branch is reached only when the handler is inactive. close(false) on an
                    // active handler keeps reading until deactivate() is called.
                    synchronized (connectionLock) {
                        if (socket != null && !socket.isClosed()) {
                            closeSocket();
                        }
                    }
                    break;
                } else {
                    // Drops the connection before waiting, so an idle handler holds no socket
                    // unless setCloseSocketIfDeactivated(false) was called.
                    closeSocketIfDeactivated();
                    try {
                        synchronized (activeLock) {
                            // Waits only while neither active nor closed, so an activate() or
                            // close() made before this point is not missed.
                            // An interrupt only logs the error. The loop then checks active and
                            // closed again.
                            while (!active && !closed) {
                                activeLock.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        logger.error("Input thread interrupted while waiting", e);
                    }
                }
            }
        }
    }

    /**
     * This thread will write bytes to the socket to make the execution asynchronous
     */
    private class OutputThread extends Thread {

        private byte[] bytes;

        private OutputThread(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public void run() {
            // The lock is held from connecting until the socket is closed, so no other write or
            // close ends the connection while these bytes are written.
            synchronized (connectionLock) {
                // Each attempt is a blocking connect. The loop ends only once connected, or once
                // the handler is both closed and inactive.
                do {
                    if (closed && !active) {
                        return;
                    }
                } while (!connect());
                try {
                    // Every write() call has its own thread, so bytes from separate calls may
                    // reach the socket in any order. The flush is needed because the stream is
                    // buffered.
                    DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                    stream.write(bytes);
                    stream.flush();
                } catch (IOException e) {
                    logger.error("Error when writing bytes to output stream", e);
                }
                // A write made while inactive opens a connection just for these bytes and then
                // closes it.
                closeSocketIfDeactivated();
            }
        }
    }

    /**
     * Tries to connect to given address and port
     *
     * @return <code>true</code> if already connected or was connected successfully
     */
    private boolean connect() {
        synchronized (connectionLock) {
            // Connecting is refused only when the handler is closed and inactive. A closed but
            // still active handler keeps connecting.
            if (!closed || active) {
                if (socket != null && !socket.isClosed() && !socket.isInputShutdown() && socket.isConnected()) {
                    return true;
                }
                try {
                    logger.debug("Attempting to connect to {}:{}", address, port);
                    // This connect blocks while holding connectionLock, so other connects and
                    // socket closes wait for it.
                    socket = new Socket(address, port);
                    logger.debug("Connected");
                    return true;
                } catch (IOException e) {
                    logger.error("Error when trying to connect", e);
                    return false;
                }
            }
            logger.debug("Closing handler, not connecting");
            return false;
        }
    }

    /**
     * Closes the socket if the handler isn't active and socket is open
     */
    private void closeSocketIfDeactivated() {
        if (!closeSocketIfDeactivated) {
            return;
        }
        synchronized (connectionLock) {
            if (!active && socket != null && !socket.isClosed()) {
                closeSocket();
            }
        }
    }

    /**
     * Closes the socket
     */
    private void closeSocket() {
        logger.debug("Closing the socket");
        try {
            socket.close();
        } catch (IOException e) {
            logger.error("Error when trying to close the socket", e);
        }
    }

    /**
     * Closes all connections and resources used by this NetHandler and lets the loop in InputThread break
     *
     * @param force - whether to deactivate
     */
    public void close(boolean force) {
        // Without force, an active handler keeps its socket and its input thread until
        // deactivated.
        if (force) {
            deactivate();
        }
        // Once this is set, connect() opens no new socket unless the handler is active.
        closed = true;
        synchronized (connectionLock) {
            if (!active && socket != null && !socket.isClosed()) {
                closeSocket();
            }
        }
        synchronized (activeLock) {
            // Wakes the waiting input thread so it sees closed and exits its loop.
            activeLock.notify();
        }
    }
}
