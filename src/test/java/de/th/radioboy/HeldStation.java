package de.th.radioboy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import stationserver.StationServer;

/**
 * A station for one listener on a free port, which answers only when the test lets it: a WAV body
 * of one second of silence, with a Shoutcast metadata block of the given text after its header.
 */
final class HeldStation {

    private final ServerSocket server;
    private final CountDownLatch answer = new CountDownLatch(1);
    /** Set once the listener's request has come in. */
    volatile boolean asked;

    HeldStation(String meta) {
        try {
            server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        Thread thread = new Thread(() -> serve(meta));
        thread.setDaemon(true);
        thread.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/held";
    }

    void answer() {
        answer.countDown();
    }

    private void serve(String meta) {
        try (ServerSocket socket = server; Socket listener = socket.accept()) {
            BufferedReader request = new BufferedReader(new InputStreamReader(listener.getInputStream(), StandardCharsets.ISO_8859_1));
            for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
            }
            asked = true;
            answer.await();
            byte[] block = meta.getBytes(StandardCharsets.ISO_8859_1);
            int blocks = (block.length + 15) / 16;
            ByteBuffer body = ByteBuffer.allocate(44 + 1 + blocks * 16 + 32000);
            body.put(StationServer.waveHeader(8000)).put((byte) blocks).put(block);
            OutputStream out = listener.getOutputStream();
            out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-metaint: 44\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.write(body.array());
        } catch (IOException | InterruptedException e) {
            // the listener went away
        }
    }
}
