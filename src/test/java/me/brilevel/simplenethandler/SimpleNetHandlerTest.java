/*
 * Tests a SimpleNetHandler subclass against a ServerSocket on loopback that plays the peer. Each
 * test builds a Handler, activates it, accepts its connection from the server and drives it by
 * sending lines, which read() puts into a queue that next() polls. Helpers accept with a 5-second
 * timeout, send and receive raw bytes, and check that the peer sees the connection closed. The
 * input thread that read() records lets tests wait until that thread blocks or ends. After each
 * test, closeAll closes every registered handler and the server, and puts back the saved
 * System.err.
 */
package me.brilevel.simplenethandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Tests SimpleNetHandler with a ServerSocket on loopback as the peer
 */
class SimpleNetHandlerTest {

    /**
     * Each Handler constructor adds itself here, so closeAll still closes it when a test fails
     * midway.
     */
    private final List<Handler> handlers = new ArrayList<>();

    /**
     * Saved because errorsAreLoggedAndTheHandlerKeepsGoing replaces System.err; closeAll restores
     * it.
     */
    private final PrintStream err = System.err;

    /**
     * Port 0 lets the system pick a free port, read back with getLocalPort(). The field is not
     * final because one test closes the server and listens again on the same port.
     */
    private ServerSocket server = listen(0);

    SimpleNetHandlerTest() throws IOException {
    }

    @AfterEach
    void closeAll() throws IOException {
        handlers.forEach(handler -> handler.close(true));
        server.close();
        System.setErr(err);
    }

    @Test
    void activateConnectsAndReadIsCalledForEachItem() throws Exception {
        Handler handler = new Handler();
        handler.setAddress("127.0.0.1");
        handler.setPort(server.getLocalPort());
        // Checked before activate(), so a connection made by the setters or the constructor would
        // fail the test within 200 ms.
        assertNoConnection();
        handler.activate();
        send(accept(), "one\ntwo\n");
        assertEquals("one", handler.next());
        assertEquals("two", handler.next());
    }

    @Test
    void readReturningTrueDeactivatesAndClosesTheSocket() throws Exception {
        Handler handler = new Handler(server.getLocalPort());
        handler.activate();
        Socket peer = accept();
        stop(handler, peer);
        assertClosed(peer);
        assertFalse(handler.active);
    }

    @Test
    void deactivateClosesTheSocketAndActivateReconnects() throws Exception {
        Handler handler = new Handler(server.getLocalPort());
        handler.activate();
        Socket first = accept();
        send(first, "one\n");
        assertEquals("one", handler.next());
        handler.deactivate();
        // Lets the current read() return
        send(first, "two\n");
        assertClosed(first);
        // The old read() queued "two" before returning; clearing it keeps the next poll on
        // "three".
        handler.lines.clear();
        handler.activate();
        Socket second = accept();
        send(second, "three\n");
        assertEquals("three", handler.next());

        // With this off, stop() leaves the socket open, so the reactivated handler reads "four"
        // over the same socket without a new accept().
        handler.setCloseSocketIfDeactivated(false);
        stop(handler, second);
        handler.activate();
        send(second, "four\n");
        assertEquals("four", handler.next());
    }

    @Test
    void writeSendsOverTheOpenConnectionOrOneOfItsOwn() throws Exception {
        Handler handler = new Handler(server.getLocalPort());
        handler.activate();
        Socket shared = accept();
        handler.write("shared\n".getBytes());
        // Seven is the byte length of "shared\n".
        assertEquals("shared\n", receive(shared, 7));

        stop(handler, shared);
        List<String> sent = new ArrayList<>();
        // Each "aloneN\n" with N from 0 to 8 is 7 bytes, which is the length passed to receive()
        // below. Ten or more writes would make some 8 bytes.
        for (int i = 0; i < 9; i++) {
            sent.add("alone" + i + "\n");
            handler.write(sent.get(i).getBytes());
        }
        // Writes made while inactive each send over a connection of their own, even at once
        List<String> received = new ArrayList<>();
        for (String ignored : sent) {
            Socket own = accept();
            received.add(receive(own, 7));
            assertClosed(own);
        }
        // Connections may be accepted in any order. The single-digit names keep the sent list
        // already sorted, so sorting the received list is enough to compare them.
        received.sort(null);
        assertEquals(sent, received);
    }

    @Test
    void closeEndsTheInputThread() throws Exception {
        Handler forced = new Handler(server.getLocalPort());
        forced.activate();
        Socket peer = accept();
        send(peer, "one\n");
        assertEquals("one", forced.next());
        forced.close(true);
        assertClosed(peer);
        assertEnds(forced.input);

        Handler gentle = new Handler(server.getLocalPort());
        gentle.activate();
        peer = accept();
        send(peer, "one\n");
        assertEquals("one", gentle.next());
        // close(false) leaves the current connection reading: "two" still arrives, and the thread
        // ends only after deactivate() and one more line.
        gentle.close(false);
        send(peer, "two\n");
        assertEquals("two", gentle.next());
        gentle.deactivate();
        // Lets the current read() return
        send(peer, "three\n");
        assertClosed(peer);
        assertEnds(gentle.input);

        // After close(), a write opens no connection, which assertNoConnection checks for 200 ms.
        gentle.write("four\n".getBytes());
        assertNoConnection();
    }

    @Test
    void errorsAreLoggedAndTheHandlerKeepsGoing() throws Exception {
        CountDownLatch connectError = new CountDownLatch(1);
        CountDownLatch readError = new CountDownLatch(1);
        // slf4j-simple logs to System.err: this stream counts the errors and prints nothing
        System.setErr(new PrintStream(new ByteArrayOutputStream()) {
            @Override
            public void println(String line) {
                if (line.contains("Error when trying to connect")) {
                    connectError.countDown();
                }
                if (line.contains("Error when trying to read")) {
                    readError.countDown();
                }
            }
        });
        int port = server.getLocalPort();
        // With nothing listening on the port, the first connect fails and the handler logs it.
        server.close();
        Handler handler = new Handler(port);
        handler.activate();
        assertTrue(connectError.await(5, TimeUnit.SECONDS));

        // The same port again, so the handler's next connect attempt reaches this server.
        server = listen(port);
        Socket peer = accept();
        // The peer resets the connection: the handler logs the failed read and connects again
        peer.setSoLinger(true, 0);
        peer.close();
        assertTrue(readError.await(5, TimeUnit.SECONDS));
        // The handler's new connection after the reset still delivers lines.
        send(accept(), "one\n");
        assertEquals("one", handler.next());
    }

    /**
     * Reads one line per call into a queue. "stop" and the end of the stream return true
     */
    private class Handler extends SimpleNetHandler {

        private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

        // The thread that calls read()
        private volatile Thread input;

        /**
         * Address and port are left for setAddress and setPort.
         */
        private Handler() {
            handlers.add(this);
        }

        private Handler(int port) {
            super("127.0.0.1", port);
            handlers.add(this);
        }

        @Override
        public boolean read(InputStream stream) throws Exception {
            // Set on every call, so stop() and assertEnds can watch the thread that reads.
            input = Thread.currentThread();
            String line = EchoExample.readLine(stream);
            if (line == null) {
                return true;
            }
            lines.add(line);
            // "stop" is queued before returning true, so stop() can see that it was read.
            return line.equals("stop");
        }

        private String next() throws InterruptedException {
            // Gives null after 5 seconds, so an assertEquals fails instead of the test hanging.
            return lines.poll(5, TimeUnit.SECONDS);
        }
    }

    private static ServerSocket listen(int port) throws IOException {
        // Backlog of 50, bound to loopback only.
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        // Makes accept() throw SocketTimeoutException instead of blocking forever when the handler
        // never connects.
        server.setSoTimeout(5000);
        return server;
    }

    private Socket accept() throws IOException {
        Socket peer = server.accept();
        // Reads from the peer also fail after 5 seconds instead of hanging.
        peer.setSoTimeout(5000);
        return peer;
    }

    private void assertNoConnection() throws IOException {
        // Shortened so the expected timeout costs only 200 ms, then set back to 5000 for later
        // accepts.
        server.setSoTimeout(200);
        assertThrows(SocketTimeoutException.class, server::accept);
        server.setSoTimeout(5000);
    }

    private static void send(Socket peer, String text) throws IOException {
        peer.getOutputStream().write(text.getBytes());
    }

    private static String receive(Socket peer, int length) throws IOException {
        byte[] bytes = new byte[length];
        // readFully blocks until all length bytes have come, or throws EOFException if the stream
        // ends first.
        new DataInputStream(peer.getInputStream()).readFully(bytes);
        return new String(bytes);
    }

    /**
     * The handler closed the connection: the peer reads the end of the stream, or a reset when
     * the handler closed it with bytes left unread
     */
    private static void assertClosed(Socket peer) throws IOException {
        try {
            assertEquals(-1, peer.getInputStream().read());
        } catch (SocketException reset) {
            assertTrue(reset.getMessage().contains("reset"));
        }
    }

    /**
     * Sends "stop", so read() returns true, and waits until the input thread waits for activate(),
     * the only place where it is WAITING
     */
    private static void stop(Handler handler, Socket peer) throws Exception {
        send(peer, "stop\n");
        // Once "stop" is in the queue, read() is returning true; the loop below then waits for the
        // thread to block.
        assertEquals("stop", handler.next());
        Thread input = handler.input;
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        // Polls the state with yield() until the 5-second deadline, failing with the message if it
        // is never reached.
        while (input.getState() != Thread.State.WAITING) {
            assertTrue(System.nanoTime() < deadline, "The input thread does not wait for activate()");
            Thread.yield();
        }
    }

    private static void assertEnds(Thread input) throws InterruptedException {
        // Waits at most 5 seconds; a thread still alive after that fails the test.
        input.join(5000);
        assertFalse(input.isAlive());
    }
}
