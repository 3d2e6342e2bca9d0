// Stand-in servers' main class: starts every stand-in of stubs/ on 127.0.0.1 and blocks.
//   HTTPS 443  HttpsFront (app backend, forecast API, app store, vendor licence, Yahoo-style weather)
//   TLS 9006   SignallingServer (socket.io; a ReceivingBox in each room)
//   UDP 4444   LanBox (the LAN receiving box, multicast group 224.1.1.1 on loopback)
// Keystore: system property stubs.keystore (password changeit). Prints "stand-ins ready" once all listen.
package stubs.servers;

public final class StandIns {
    public static void main(String[] args) throws Exception {
        String keystore = System.getProperty("stubs.keystore", "target/stubs.jks");
        HttpsFront.start(keystore);
        SignallingServer.start();
        LanBox.start();
        System.out.println("stand-ins ready");
        Thread.currentThread().join();
    }
}
