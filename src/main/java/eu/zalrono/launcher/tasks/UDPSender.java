/*
 * Sends one text as a UDP datagram on a background thread, through a MulticastSocket that the
 * caller owns and keeps open. It goes to the address and port in CustomTitleView's SERVERIP and
 * SERVERPORT. The result is true when send returns, and false when it throws an IOException, which
 * is logged.
 */
package eu.zalrono.launcher.tasks;

import android.os.AsyncTask;
import android.util.Log;

import eu.zalrono.launcher.ui.view.CustomTitleView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * Sends a text to the LAN broadcast group (CustomTitleView.SERVERIP, SERVERPORT) through the given
 * socket: execute(socket, text).
 */
@SuppressWarnings("deprecation")
public class UDPSender extends AsyncTask<Object, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Object... params) {
        // The parameters must come in this order: the socket first, then the String. Any other
        // types throw ClassCastException here.
        MulticastSocket socket = (MulticastSocket) params[0];
        byte[] message = ((String) params[1]).getBytes();

        try {
            DatagramPacket packet = new DatagramPacket(message, message.length,
                    InetAddress.getByName(CustomTitleView.SERVERIP), CustomTitleView.SERVERPORT);
            socket.send(packet);
            return true;
        } catch (IOException e) {
            Log.d("### DEBUG UDPSender", "UDP SEND FAILED " + e.getMessage());
            return false;
        }
    }
}
