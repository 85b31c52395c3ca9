package elbelor.mview.plugin;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plug-in's link to the host: the host's stub, looked up in the RMI registry on this machine.
 */
public class PluginStubClt {
    protected static Logger log = LoggerFactory.getLogger(PluginStubClt.class);

    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private static final PluginStubClt instance = new PluginStubClt();

    public static PluginStubClt getInstance() {
        return instance;
    }

    private IRmiStubPduPlugin pdu = null;

    /**
     * Looks the host's stub up under stubName in the registry on this machine's port; on failure
     * the client stays unconnected.
     */
    public boolean lookup(String stubName, int port) {
        try {
            // getRegistry opens no connection, so an absent host shows up only as an exception
            // from lookup.
            Registry reg = LocateRegistry.getRegistry(port);
            // A stub of another type throws ClassCastException, which is caught below.
            pdu = (IRmiStubPduPlugin) reg.lookup(stubName);
        } catch (Exception e) {
            log.warn("host stub '{}' not found on port {}: {}", stubName, port, e.toString());
            pdu = null;
        }
        return pdu != null;
    }

    public boolean isConnected() {
        return pdu != null;
    }

    public IRmiStubPduPlugin getPduObj() {
        return pdu;
    }
}
