package com.bribevex.net;

import com.bribevex.io.Buffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The game server connection after login. Every packet both ways is framed as an opcode byte,
 * a two-byte length and the body. A reader thread queues incoming packets; the game thread
 * drains them in Client.processNetwork.
 */
public final class Connection {
    public static final int CONNECT_TIMEOUT = 5000;

    /** One received packet. */
    public record Packet(int opcode, Buffer body) {
    }

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final ConcurrentLinkedQueue<Packet> incoming = new ConcurrentLinkedQueue<>();
    private volatile boolean closed;

    public Connection(String host, int port) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
        socket.setTcpNoDelay(true);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    public void setReadTimeout(int millis) throws IOException {
        socket.setSoTimeout(millis);
    }

    public DataInputStream input() {
        return in;
    }

    /** Writes raw bytes (the login block). */
    public synchronized void writeRaw(byte[] data, int length) throws IOException {
        out.write(data, 0, length);
        out.flush();
    }

    /** Starts queueing packets; call once the login exchange is over. */
    public void startReading() {
        Thread reader = new Thread(() -> {
            try {
                while (!closed) {
                    int opcode = in.readUnsignedByte();
                    byte[] body = new byte[in.readUnsignedShort()];
                    in.readFully(body);
                    incoming.add(new Packet(opcode, new Buffer(body)));
                }
            } catch (IOException e) {
                close();
            }
        }, "packet-reader");
        reader.setDaemon(true);
        reader.start();
    }

    public Packet poll() {
        return incoming.poll();
    }

    public synchronized void send(int opcode, Buffer body) {
        if (closed) return;
        try {
            out.writeByte(opcode);
            out.writeShort(body.currentPosition);
            out.write(body.payload, 0, body.currentPosition);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    /** True once the socket failed or was closed; packets already queued can still be read. */
    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
