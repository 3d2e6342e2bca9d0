// Signalling server stand-in: socket.io (netty-socketio) over TLS on 127.0.0.1:9006, keystore from
// the system property stubs.keystore (password changeit). Clients say "set type", "set room" and
// "add user"; every room has a receiving box (ReceivingBox, in-process) that asks a joining sender
// for an offer ("createOffer") and answers each "offerSDP" with "answerSDPReceived"
// {"username","sdp"}; a leaving user is told to the room as "user left" {"username","numUsers"}.
package stubs.servers;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.DisconnectListener;

import java.io.FileInputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SignallingServer {

    private static final Map<String, ReceivingBox> boxes = new ConcurrentHashMap<>();
    private static SocketIOServer server;

    public static void start() throws Exception {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(9006);
        config.setKeyStoreFormat("JKS");
        config.setKeyStore(new FileInputStream(System.getProperty("stubs.keystore")));
        config.setKeyStorePassword("changeit");
        server = new SocketIOServer(config);

        server.addEventListener("set type", String.class, new DataListener<String>() {
            public void onData(SocketIOClient client, String type, AckRequest ack) {
                client.set("type", type);
            }
        });
        server.addEventListener("set room", String.class, new DataListener<String>() {
            public void onData(SocketIOClient client, String room, AckRequest ack) {
                client.set("room", room);
                client.joinRoom(room);
            }
        });
        server.addEventListener("add user", String.class, new DataListener<String>() {
            public void onData(SocketIOClient client, String username, AckRequest ack) {
                client.set("username", username);
                String room = client.get("room");
                System.out.println("signalling: " + username + " (" + client.get("type") + ") joins " + room);
                if ("TX".equals(client.get("type")) && room != null) {
                    client.sendEvent("createOffer", fromBox(room));
                }
            }
        });
        server.addEventListener("offerSDP", String.class, new DataListener<String>() {
            public void onData(SocketIOClient client, String offer, AckRequest ack) {
                String room = client.get("room");
                if (room == null) return;
                String answer = box(room).answer(offer);
                if (answer == null) return;
                Map<String, Object> data = fromBox(room);
                data.put("sdp", answer);
                client.sendEvent("answerSDPReceived", data);
            }
        });
        server.addDisconnectListener(new DisconnectListener() {
            public void onDisconnect(SocketIOClient client) {
                String room = client.get("room");
                if (room == null) return;
                if ("TX".equals(client.get("type"))) box(room).close();
                // The room's box counts as a user.
                int numUsers = 1;
                for (SocketIOClient other : server.getRoomOperations(room).getClients()) if (other != client) numUsers++;
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("username", client.get("username"));
                data.put("numUsers", numUsers);
                server.getRoomOperations(room).sendEvent("user left", client, data);
                System.out.println("signalling: " + client.get("username") + " left " + room);
            }
        });
        server.start();
    }

    private static ReceivingBox box(String room) {
        return boxes.computeIfAbsent(room, r -> new ReceivingBox("RX-" + r));
    }

    private static Map<String, Object> fromBox(String room) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("username", "RX-" + room);
        return data;
    }
}
