// LAN receiving box stand-in: joins multicast group 224.1.1.1 port 4444 on the loopback interface
// only (tests and runs keep it in a network namespace of their own), asks for an offer with
// "requestOffer" every 2 s while it has no broadcast, and answers each "offerSDP"+offer with
// "answerSDP"+answer computed from it (ReceivingBox). After an answer it holds that broadcast for
// 30 s before asking again.
package stubs.servers;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;

public class LanBox {

    static final String GROUP = "224.1.1.1";
    static final int PORT = 4444;
    static final long HOLD_MS = 30000;

    private static final ReceivingBox box = new ReceivingBox("LAN box");
    private static MulticastSocket socket;
    private static volatile long holdUntil;

    public static void start() throws Exception {
        NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        socket = new MulticastSocket(PORT);
        socket.setNetworkInterface(lo);
        socket.joinGroup(new InetSocketAddress(InetAddress.getByName(GROUP), PORT), lo);

        Thread listener = new Thread("lan-box-listener") {
            public void run() {
                byte[] buffer = new byte[65536];
                while (true) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim();
                        if (!text.startsWith("offerSDP")) continue;
                        String answer = box.answer(text.substring("offerSDP".length()));
                        if (answer == null) continue;
                        holdUntil = System.currentTimeMillis() + HOLD_MS;
                        send("answerSDP" + answer);
                        System.out.println("LAN box: answered an offer");
                    } catch (Exception e) {
                        System.out.println("LAN box: " + e);
                    }
                }
            }
        };
        listener.setDaemon(true);
        listener.start();

        Thread asker = new Thread("lan-box-asker") {
            public void run() {
                while (true) {
                    try {
                        if (System.currentTimeMillis() > holdUntil) send("requestOffer");
                    } catch (Exception e) {
                        System.out.println("LAN box: " + e);
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        asker.setDaemon(true);
        asker.start();
    }

    private static void send(String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(GROUP), PORT));
    }
}
