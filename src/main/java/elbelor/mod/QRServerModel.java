package elbelor.mod;

/**
 * A DICOM query/retrieve server: its name (qrn), AE title, address and port.
 */
public class QRServerModel {
    /**
     * Defaults of "" and 0 let isValid run without null checks and make a fresh instance invalid.
     */
    private String qrn = "";
    private String aet = "";
    private String ip = "";
    private int port = 0;

    public void setQrn(String qrn) {
        this.qrn = qrn;
    }

    public String getQrn() {
        return qrn;
    }

    public void setAet(String aet) {
        this.aet = aet;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    /**
     * True when name, AE title and address are set and the port is positive.
     */
    public boolean isValid() {
        return !qrn.isBlank() && !aet.isBlank() && !ip.isBlank() && port > 0;
    }
}
