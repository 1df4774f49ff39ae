/*
 * searchNetDevice sends SEARCH on a new broadcast socket, then collects answers on a background
 * thread for up to SEARCH_MS and hands each well-sized answer to the UdpCallback on the main
 * thread. udpNetConfig packs CONFIG with the new settings and sends it once from its own thread,
 * waiting for no answer. Both go through send, which resolves the target host on every call.
 */
package net.posprinter.esc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import net.posprinter.POSConnect;
import net.posprinter.posprinterface.UdpCallback;

/**
 * Finds and sets up network printers over UDP. A search is the marker SEARCH; each printer
 * answers with mac(6) ip(4) mask(4) gateway(4) dhcp(1); a config is the marker CONFIG and the
 * same fields, taken by the printer with that MAC. The datagrams go to the host that the system
 * property posprinter.udp.host names, the broadcast address when it is unset.
 */
public class PosUdpNet {
    public static final int PORT = 1460;
    public static final String HOST_PROPERTY = "posprinter.udp.host";
    public static final byte[] SEARCH = {'S', 'E', 'A', 'R', 'C', 'H'};
    public static final byte[] CONFIG = {'C', 'O', 'N', 'F', 'I', 'G'};
    /**
     * 6 + 4 + 4 + 4 + 1 bytes; answers of any other length are dropped, including a 6 byte SEARCH
     * that comes back to the socket.
     */
    private static final int ANSWER_LENGTH = 19;
    private static final int SEARCH_MS = 3000;

    public void searchNetDevice(UdpCallback callback) throws SocketException {
        // Created on the caller's thread, so a socket failure is thrown to the caller; the search
        // thread owns the socket afterwards and closes it in finally.
        DatagramSocket socket = new DatagramSocket();
        socket.setBroadcast(true);
        new Thread(() -> {
            try {
                send(socket, SEARCH);
                long end = System.currentTimeMillis() + SEARCH_MS;
                byte[] buffer = new byte[64];
                // left is recomputed after each answer, so the search ends SEARCH_MS after sending
                // however many answers arrive: an answer at 1200 ms leaves 1800 ms for the next
                // receive. The loop condition keeps left above 0, since a socket timeout of 0
                // would wait forever.
                for (long left = SEARCH_MS; left > 0; left = end - System.currentTimeMillis()) {
                    DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                    socket.setSoTimeout((int) left);
                    try {
                        socket.receive(answer);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    if (answer.getLength() == ANSWER_LENGTH) {
                        // Copied before posting, because the next receive reuses buffer while the
                        // callback waits for the main thread.
                        byte[] a = Arrays.copyOf(buffer, ANSWER_LENGTH);
                        // Any nonzero last byte counts as DHCP on.
                        POSConnect.mainThreadExecutor.execute(() -> callback.receive(Arrays.copyOfRange(a, 0, 6),
                                Arrays.copyOfRange(a, 6, 10), Arrays.copyOfRange(a, 10, 14),
                                Arrays.copyOfRange(a, 14, 18), a[18] != 0));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                socket.close();
            }
        }).start();
    }

    public void udpNetConfig(byte[] targetMac, byte[] ip, byte[] mask, byte[] gateway, boolean isDhcpEnable) {
        ByteArrayOutputStream config = new ByteArrayOutputStream();
        // Fields are appended as given; a 6 byte MAC and three 4 byte addresses make 6 + 6 + 12 +
        // 1 = 25 bytes.
        for (byte[] field : new byte[][]{CONFIG, targetMac, ip, mask, gateway, {(byte) (isDhcpEnable ? 1 : 0)}}) {
            config.write(field, 0, field.length);
        }
        new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setBroadcast(true);
                send(socket, config.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    private static void send(DatagramSocket socket, byte[] data) throws IOException {
        // The property is read on every send, so a change takes effect with the next datagram.
        InetAddress host = InetAddress.getByName(System.getProperty(HOST_PROPERTY, "255.255.255.255"));
        socket.send(new DatagramPacket(data, data.length, host, PORT));
    }
}
