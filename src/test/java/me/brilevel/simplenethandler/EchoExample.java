package me.brilevel.simplenethandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Example caller: writes each message as a line to an echo peer and prints each line that comes back
 * Arguments: host port message...
 */
public class EchoExample {

    public static void main(String[] args) throws InterruptedException {
        CountDownLatch echoed = new CountDownLatch(args.length - 2);
        SimpleNetHandler handler = new SimpleNetHandler(args[0], Integer.parseInt(args[1])) {
            @Override
            public boolean read(InputStream stream) throws Exception {
                String line = readLine(stream);
                if (line == null) {
                    return true;
                }
                System.out.println("Received: " + line);
                echoed.countDown();
                return false;
            }
        };
        handler.activate();
        for (int i = 2; i < args.length; i++) {
            handler.write((args[i] + "\n").getBytes());
        }
        boolean all = echoed.await(5, TimeUnit.SECONDS);
        handler.close(true);
        if (!all) {
            System.out.println("Not all messages came back within 5 seconds");
            System.exit(1);
        }
    }

    /**
     * Reads one line, without reading past it
     *
     * @return the line, or null at the end of the stream
     */
    static String readLine(InputStream stream) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = stream.read(); b != '\n'; b = stream.read()) {
            if (b < 0) {
                return null;
            }
            line.append((char) b);
        }
        return line.toString();
    }
}
