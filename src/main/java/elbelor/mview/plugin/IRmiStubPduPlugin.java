package elbelor.mview.plugin;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import elbelor.cmn.SerializableDicomImage;
import elbelor.geom.Sz;

/**
 * What the host viewer offers a plug-in over RMI: the signed-in user, the study and patient, the
 * images and which of them are selected.
 */
public interface IRmiStubPduPlugin extends Remote {

    /**
     * Keys sessionId, id, pw, role, name, group, dns and expiration.
     */
    Map<String, String> plugin_getUserInfo() throws RemoteException;

    /**
     * Millimetres per pixel across (w) and down (h).
     */
    Sz plugin_getPixelSpacing() throws RemoteException;

    /**
     * The study's images of the given modality, in image order.
     */
    List<SerializableDicomImage> plugin_getDcmImgs(String modality) throws RemoteException;

    /**
     * Every method here runs in the host. A call throws RemoteException once the host or its
     * registry is gone, and returned objects arrive as serialized copies.
     */
    String plugin_getStdinstuid() throws RemoteException;

    String plugin_getPatientName() throws RemoteException;

    String plugin_getPatientId() throws RemoteException;

    String plugin_getPatientSex() throws RemoteException;

    String plugin_getPatientAge() throws RemoteException;

    String plugin_getModality() throws RemoteException;

    String plugin_getBodyPart() throws RemoteException;

    String plugin_getStudyDate() throws RemoteException;

    String plugin_getRefPhysicianName() throws RemoteException;

    String plugin_getInstitutionName() throws RemoteException;

    /**
     * A report the user already wrote, to show instead of a new diagnosis; null when there is none.
     */
    List<HashMap<String, String>> plugin_getUserReportToShow() throws RemoteException;

    /**
     * [ip, port] of the OCR server; an empty ip or port "-1" means none.
     */
    List<String> plugin_getOcrServerIpPort() throws RemoteException;

    /**
     * The selected viewports keyed "1", "2", ... by 1-based position in plugin_getDcmImgs.
     */
    Map<String, Object> plugin_getSelectedViewports2() throws RemoteException;
}
