package elbelor.net;

import java.io.IOException;
import java.net.ServerSocket;

public class PortOccupancy {

    /**
     * True when the port is already taken on this machine, i.e. a server socket cannot bind it.
     */
    public static boolean isPortOpen(int port) {
        // A successful bind is closed at once by try-with-resources. Port 0 always binds, so it
        // gives false.
        try (ServerSocket ss = new ServerSocket(port)) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }
}
