/*
 * Receives and sends JSON messages over UDP. start() binds a broadcast-enabled socket on the given
 * port and runs a background thread that receives datagrams, parses each one as a JSONObject and
 * posts onJson to a Handler of the thread that called start(); subclasses override onJson to act
 * on messages. stop() closes the socket, which ends the receive loop. Each send call opens a
 * short-lived socket for one message, sent either to a given address or to the local address with
 * its last octet replaced by 255.
 */
package trinh.youremote.io;

import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONObject;

/**
 * Service Server UDP broadcast
 */
public class JsonBroadCast {
    DatagramSocket myServerSocket; //UDP socket
    private Thread myThread;
    private NanoHTTPD.AsyncRunner asyncRunner;
    /**
     * Port for the receiving socket; 0 lets the system pick a free port when start() binds.
     */
    int port = 0;

    public JsonBroadCast(int p) {
        port = p;
    }

    /**
     * Must be called on a thread with a Looper, since the Handler created here takes that thread's
     * Looper and every onJson call runs there.
     */
    public void start() throws IOException { //Start service server get message
        myServerSocket = new DatagramSocket(port, InetAddress.getByName("0.0.0.0"));
        myServerSocket.setBroadcast(true);
        final Handler handler = new Handler();
        myThread = new Thread(new Runnable() {
            public void run() {
                while (!myServerSocket.isClosed()) {
                    try {
                        // A datagram longer than 15000 bytes is cut to the buffer size by receive.
                        byte[] buffer = new byte[15000];
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        myServerSocket.receive(packet);
                        String client = packet.getAddress().getHostAddress();
                        // The whole buffer is decoded, and trim drops the trailing zero bytes left
                        // after a shorter message, since trim strips characters up to the space
                        // character.
                        String message = new String(packet.getData()).trim();
                        final JSONObject json;
                        try {
                            json = new JSONObject(message);
                        } catch (Exception e) {
                            Log.e("youtubebroadcast", "rev error: " + e.getMessage());
                            // A datagram that is not JSON is logged and skipped, and the loop
                            // keeps listening.
                            continue;
                        }
                        // onJson runs on the Handler's thread, not on the receive thread; client
                        // and json are captured per packet.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    onJson(client, json);
                                } catch (Exception e) {
                                    Log.e("youtubebroadcast", "rev error: " + e.getMessage());
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                }
                // Reached once the socket is closed; a close during receive throws, the empty
                // catch swallows it, and the loop test then exits.
                Log.i("youtubebroadcast", "stopped received");
            }
        });
        this.myThread.start();
    }

    public void stop() {
        try {
            // Closing the socket unblocks the pending receive and ends the background loop.
            myServerSocket.close();
        } catch (Exception e) {
        }
    }

    /**
     * The default handler only logs; subclasses override it.
     */
    public void onJson(String client, JSONObject json) {
        Log.i("youtubeserver", "onjson parent: " + client + "json: " + json.toString());
    }

    public final boolean wasStarted() {
        // Stays true after stop(), since neither field is cleared.
        return myServerSocket != null && myThread != null;
    }

    public final boolean isAlive() {
        // True only while the socket is open and the receive thread is still running.
        return wasStarted() && !myServerSocket.isClosed() && myThread.isAlive();
    }

    public boolean send(JSONObject json, int port) {
        String ip = Remote.getLocalIpAddress();
        int indexOf = ip.lastIndexOf(".");
        return send(json, ip.substring(0, indexOf) + ".255", port);
    }

    //Send json via udp broadcast
    public boolean send(JSONObject json, String ip, int port) {
        DatagramSocket socket = null;
        try {
            // Lifts StrictMode's thread policy so that this network send can run even when called
            // on the main thread.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            String message = json.toString();
            InetAddress serverAddr = InetAddress.getByName(ip);
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            byte[] buf = message.getBytes();
            DatagramPacket packet = new DatagramPacket(buf, buf.length, serverAddr, port);
            socket.send(packet);
            socket.close();
            // true means the datagram was handed to the socket, not that anyone received it; any
            // failure closes the socket and returns false.
            return true;
        } catch (Exception e) {
            if (socket != null) socket.close();
        }
        return false;
    }
}
