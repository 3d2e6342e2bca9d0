// Stand-in servers' main class: starts every stand-in of stubs/ on 127.0.0.1 and blocks.
//   HTTPS 443  HttpsFront (app backend, forecast API, app store, vendor licence, media, Yahoo-style weather)
//   HTTP  80   HttpFront  (vendor update pages)
//   9006       SignallingServer (socket.io over TLS), LAN receiving box on multicast 224.1.1.1 (LanBox)
// Keystore: system property stubs.keystore (password changeit). Prints "stand-ins ready" once all listen.
package stubs.servers;

public final class StandIns {
    public static void main(String[] args) throws Exception {
        String keystore = System.getProperty("stubs.keystore", "target/stubs.jks");
        HttpsFront.start(keystore);
        HttpFront.start();
        SignallingServer.start();
        LanBox.start();
        System.out.println("stand-ins ready");
        Thread.currentThread().join();
    }
}
