/*
 * Stand-in for a network printer (none is on this machine's network): a UDP responder on
 * 127.0.0.1 with a MAC and network settings of its own. It answers PosUdpNet's search with them
 * and takes a config sent to its MAC.
 */
package standins;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

import net.posprinter.esc.PosUdpNet;

public class NetPrinterStandIn implements AutoCloseable {
    private final DatagramSocket socket;
    /** mac(6) ip(4) mask(4) gateway(4) dhcp(1), as the search answer carries them. */
    private final byte[] settings;

    public NetPrinterStandIn(byte[] settings) throws IOException {
        this.settings = settings.clone();
        socket = new DatagramSocket(PosUdpNet.PORT, InetAddress.getLoopbackAddress());
        Thread responder = new Thread(this::answer);
        responder.setDaemon(true);
        responder.start();
    }

    public synchronized byte[] settings() {
        return settings.clone();
    }

    private void answer() {
        byte[] buffer = new byte[64];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] data = Arrays.copyOf(buffer, packet.getLength());
                int marker = PosUdpNet.SEARCH.length;
                if (Arrays.equals(data, PosUdpNet.SEARCH)) {
                    byte[] answer = settings();
                    socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                } else if (data.length == marker + settings.length
                        && Arrays.equals(Arrays.copyOf(data, marker), PosUdpNet.CONFIG)
                        && Arrays.equals(Arrays.copyOfRange(data, marker, marker + 6), Arrays.copyOf(settings, 6))) {
                    synchronized (this) {
                        System.arraycopy(data, marker, settings, 0, settings.length);
                    }
                }
            }
        } catch (SocketException e) {
            // closed
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
