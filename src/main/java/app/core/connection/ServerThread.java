package app.core.connection;

import app.core.connection.localevents.UseNewServerIpEvent;
import app.core.localevents.RestoreFailedEvent;
import app.core.logging.Logger;
import app.core.objects.NetworkObject;
import app.core.utilities.Pref;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * The server the devices send their messages to, on port one of the chosen network address.
 * Each connection may carry several lines; every line is one message, handled by
 * Communication.handleMessage, and answered with one line holding the reply.
 * The address the message came from becomes the session's client address, except for the
 * "restore" line of a second instance of this program.
 */
public class ServerThread extends Thread {

    private static final int BACKLOG = 50;
    /**
     * A connection that sends nothing for a minute ends with a timeout and is logged as ended.
     */
    private static final int READ_TIMEOUT_MS = 60000;

    /**
     * Volatile because onUseNewServerIpEvent swaps the socket on another thread while run keeps
     * reading it.
     */
    private volatile ServerSocket serverSocket;

    /**
     * Binds port one on the address of the current network interface.
     *
     * @throws UnknownHostException when there is no network address to bind on
     * @throws IOException          when the port cannot be bound (most likely taken)
     */
    public ServerThread() throws UnknownHostException, IOException {
        super("ServerThread");
        NetworkObject networkInterface = Tools.getCurrentNetworkInterface();
        if (networkInterface == null) {
            throw new UnknownHostException("No network address found");
        }
        try {
            serverSocket = bind(networkInterface.getIp());
        } catch (BindException e) {
            // A taken port is announced on the bus before the exception reaches the caller.
            PubSub.get().post(new RestoreFailedEvent());
            throw e;
        }
        // Registered only after a successful bind, so a failed construction never receives events.
        PubSub.get().register(this);
    }

    private static ServerSocket bind(String ip) throws IOException {
        return new ServerSocket(Pref.get().getPortOne(), BACKLOG, InetAddress.getByName(ip));
    }

    @Override
    public void run() {
        Logger.get().log("Server", "Listening on " + serverSocket.getLocalSocketAddress());
        while (true) {
            // Read once per pass so the catch can tell a replaced socket from a stopped one.
            ServerSocket current = serverSocket;
            try {
                Socket client = current.accept();
                // Each connection runs on its own daemon thread, so a slow device never blocks
                // accept.
                Thread clientThread = new Thread(() -> handleClient(client), "ServerClient");
                clientThread.setDaemon(true);
                clientThread.start();
            } catch (IOException e) {
                // Closing the old socket in onUseNewServerIpEvent makes accept fail here after the
                // field already holds the new one.
                if (current != serverSocket) {
                    // The server moved to another address; go on with the new socket.
                    continue;
                }
                // A socket that is closed and not replaced ends the server thread.
                if (current.isClosed()) {
                    Logger.get().logError("Server", "Server stopped: " + e.getMessage());
                    return;
                }
                // Other accept errors are logged and the loop tries again.
                Logger.get().logError("Server", "Could not accept a connection: " + e.getMessage());
            }
        }
    }

    private void handleClient(Socket client) {
        String clientIp = client.getInetAddress().getHostAddress();
        try (Socket socket = client;
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))) {
            socket.setSoTimeout(READ_TIMEOUT_MS);
            socket.setTcpNoDelay(true);
            String line;
            while ((line = reader.readLine()) != null) {
                // The client address is set before the line is handled, so the handler already
                // sees the sender; "restore" leaves it unchanged.
                if (!line.equals("restore")) {
                    StateStore.getInstance().getSession().setClientIp(clientIp);
                }
                String reply;
                try {
                    reply = Communication.handleMessage(line);
                } catch (Exception e) {
                    Logger.get().logError("Server", "Could not handle the message: " + e.getMessage());
                    // A failing message still gets a reply line, keeping exactly one reply per
                    // line.
                    reply = "";
                }
                writer.println(reply == null ? "" : reply);
                writer.flush();
            }
        } catch (IOException e) {
            Logger.get().log("Server", "Connection with " + clientIp + " ended: " + e.getMessage());
        }
    }

    /**
     * Moves the server to the chosen address. When the port cannot be bound there the server stays
     * where it is.
     */
    @Subscribe
    public void onUseNewServerIpEvent(UseNewServerIpEvent event) {
        String ip = findIp(event.getServerIp());
        if (ip == null) {
            Logger.get().logError("Server", "Unknown network address: " + event.getServerIp());
            return;
        }
        ServerSocket old = serverSocket;
        // The same address only saves the preference; nothing is rebound.
        if (old.getInetAddress().getHostAddress().equals(ip)) {
            Pref.get().setServerIp(ip);
            return;
        }

        ServerSocket newSocket;
        try {
            // The new address is bound before the old socket closes, so a failed bind leaves the
            // server where it was.
            newSocket = bind(ip);
        } catch (BindException e) {
            Logger.get().logError("Server", "Port " + Pref.get().getPortOne() + " is in use on " + ip);
            PubSub.get().post(new RestoreFailedEvent());
            return;
        } catch (IOException e) {
            Logger.get().logError("Server", "Could not listen on " + ip + ": " + e.getMessage());
            return;
        }

        // The field must point at the new socket before the old one closes, or run would treat the
        // accept failure as a stop.
        Pref.get().setServerIp(ip);
        serverSocket = newSocket;
        try {
            old.close();
        } catch (IOException e) {
            Logger.get().logError("Server", "Could not close the old server socket: " + e.getMessage());
        }
        Logger.get().log("Server", "Listening on " + newSocket.getLocalSocketAddress());
    }

    /**
     * @return the IP of the network address shown as the given text, or the text itself when it is
     *         one of this computer's IPs; null when it is neither
     */
    private static String findIp(String choice) {
        if (choice == null) {
            return null;
        }
        for (NetworkObject networkObject : Tools.getLocalIpAddresses()) {
            // Matches the shown text ignoring case, or the bare IP after trimming; the first match
            // wins.
            if (networkObject.toString().equalsIgnoreCase(choice) || networkObject.getIp().equals(choice.trim())) {
                return networkObject.getIp();
            }
        }
        return null;
    }
}
