/*
 * Process-wide singleton that owns this plugin's RMI registry port and the stub name used on it.
 * bind records the name and port and creates a registry there only when PortOccupancy reports the
 * port as not open. release later unbinds that name and unexports the held stub. The defaults of
 * the name and port fields are replaced by the first bind.
 */
package mview.plugin.bus;

import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import elbelor.mview.plugin.IRmiStubPduPlugin;
import elbelor.net.PortOccupancy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginStubSvr {
    protected Logger log = LoggerFactory.getLogger(getClass());

    private static final PluginStubSvr instance = new PluginStubSvr();

    public static PluginStubSvr getInstance() { return instance; }

    private IRmiStubPduPlugin istub = null;
    private String stubnm = "MVWPLUGIN4";
    private int rmiport = 32314;

    public String getStubName() { return stubnm; }
    public int getRmiPort() { return rmiport; }



    /**
     * Returns true only when a new registry was created. An occupied port, or a RemoteException
     * during creation, gives false, but the name and port are stored either way.
     */
    public boolean bind(String stubnm, int rmiport)
    {
        boolean bSuccess = false;
        this.stubnm = stubnm;
        this.rmiport = rmiport;
        try {
            if (!PortOccupancy.isPortOpen(rmiport)) {
                LocateRegistry.createRegistry(rmiport);      // server port

                log.trace("Breast US Plugin is running?: " + bSuccess);
                bSuccess = true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return bSuccess;
    }

    /**
     * Does nothing unless a stub is held and the port is non-negative. Unbind and unexport
     * failures are printed separately, so a failed unbind still lets the unexport run. A
     * successful unexport sets the port to -1, so a second call returns early.
     */
    public void release()
    {
        if (istub==null || rmiport<0) return;
        try {
            System.out.printf("PluginStubSvr.release()...[%d]%s end\n", rmiport, stubnm);
            Registry reg = LocateRegistry.getRegistry(rmiport);
            if (reg!=null) {
                reg.unbind(stubnm);
            }
        } catch (RemoteException | NotBoundException e) {
            e.printStackTrace();
        }
        try {
            UnicastRemoteObject.unexportObject(istub, true);
            istub = null;
            rmiport = -1;
        } catch (NoSuchObjectException e) {
            e.printStackTrace();
        }
    }

}
