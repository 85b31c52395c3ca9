package stubs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import elbelor.cmn.DicomImage;
import elbelor.cmn.SerializableDicomImage;
import elbelor.dcm.DcmDataSet;
import elbelor.geom.Sz;
import elbelor.mview.plugin.IRmiStubPduPlugin;

import mview.plugin.bus.Dcm4che3ImgReader;

/**
 * STAND-IN for the host image viewer, which is a whole program of its own and is not rebuilt
 * here. It creates an RMI registry on a port of this machine, binds an IRmiStubPduPlugin under a
 * name, and answers the plug-in from a folder of images (JPG, PNG, DICOM): those of the modality
 * asked for (a JPG or PNG is US), all of them selected, patient and study strings from the first
 * DICOM image's attributes or from the arguments, a user (environment variable HOST_USER, default
 * demo_user) and an OCR server on this machine (environment variable OCR_PORT, default -1: none).
 *
 * Usage: HostViewerStandIn stubName rmiPort imageFolder [patientName [patientId]]
 */
public class HostViewerStandIn implements IRmiStubPduPlugin {

    private final List<SerializableDicomImage> images = new ArrayList<>();
    private final DcmDataSet study = new DcmDataSet();

    public HostViewerStandIn(File folder, String patientName, String patientId) throws IOException {
        boolean studyRead = false;
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                String name = f.getName().toLowerCase();
                if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                    BufferedImage bi = ImageIO.read(f);
                    if (bi != null) images.add(new SerializableDicomImage(new DicomImage(bi, null, f.getPath())));
                } else if (name.endsWith(".dcm")) {
                    for (DicomImage dcmImg : Dcm4che3ImgReader.loadImgs(f)) {
                        if (!studyRead) {
                            copyStudy(dcmImg.getDs());
                            studyRead = true;
                        }
                        images.add(new SerializableDicomImage(dcmImg));
                    }
                }
            }
        }
        if (patientName != null) study.setString("PatientName", patientName);
        if (patientId != null) study.setString("PatientID", patientId);
    }

    private void copyStudy(DcmDataSet ds) {
        for (String key : new String[] { "StudyInstanceUID", "PatientName", "PatientID", "PatientSex", "PatientAge",
                "Modality", "BodyPartExamined", "StudyDate", "ReferringPhysicianName", "InstitutionName", "PixelSpacing" }) {
            study.setString(key, ds.getString(key));
        }
    }

    public int getImageCount() {
        return images.size();
    }

    @Override
    public Map<String, String> plugin_getUserInfo() {
        Map<String, String> user = new HashMap<>();
        user.put("sessionId", "stand-in");
        user.put("id", System.getenv().getOrDefault("HOST_USER", "demo_user"));
        user.put("pw", "");
        user.put("role", "doctor");
        user.put("name", System.getenv().getOrDefault("HOST_USER", "demo_user"));
        user.put("group", "");
        user.put("dns", "");
        user.put("expiration", "0");
        return user;
    }

    /**
     * The DICOM PixelSpacing ("row\column" in mm); 1 x 1, which the plug-in takes as unknown,
     * without one.
     */
    @Override
    public Sz plugin_getPixelSpacing() {
        String[] spacing = study.getString("PixelSpacing").split("\\\\");
        try {
            return new Sz(Double.parseDouble(spacing[1].trim()), Double.parseDouble(spacing[0].trim()));
        } catch (Exception e) {
            return new Sz(1, 1);
        }
    }

    @Override
    public List<SerializableDicomImage> plugin_getDcmImgs(String modality) {
        List<SerializableDicomImage> found = new ArrayList<>();
        for (SerializableDicomImage img : images) {
            DcmDataSet ds = img.getDcmImg().getDs();
            if (modality.equals(ds == null ? "US" : ds.getString("Modality"))) found.add(img);
        }
        return found;
    }

    @Override
    public String plugin_getStdinstuid() {
        return study.getString("StudyInstanceUID");
    }

    @Override
    public String plugin_getPatientName() {
        return study.getString("PatientName");
    }

    @Override
    public String plugin_getPatientId() {
        return study.getString("PatientID");
    }

    @Override
    public String plugin_getPatientSex() {
        return study.getString("PatientSex");
    }

    @Override
    public String plugin_getPatientAge() {
        return study.getString("PatientAge");
    }

    @Override
    public String plugin_getModality() {
        return study.getString("Modality").isEmpty() ? "US" : study.getString("Modality");
    }

    @Override
    public String plugin_getBodyPart() {
        return study.getString("BodyPartExamined");
    }

    @Override
    public String plugin_getStudyDate() {
        return study.getString("StudyDate");
    }

    @Override
    public String plugin_getRefPhysicianName() {
        return study.getString("ReferringPhysicianName");
    }

    @Override
    public String plugin_getInstitutionName() {
        return study.getString("InstitutionName");
    }

    @Override
    public List<HashMap<String, String>> plugin_getUserReportToShow() {
        return null;
    }

    @Override
    public List<String> plugin_getOcrServerIpPort() {
        return List.of("localhost", System.getenv().getOrDefault("OCR_PORT", "-1"));
    }

    @Override
    public Map<String, Object> plugin_getSelectedViewports2() {
        Map<String, Object> selected = new HashMap<>();
        for (int i = 1; i <= images.size(); i++) {
            selected.put(String.valueOf(i), i);
        }
        return selected;
    }

    /**
     * Binds the stand-in under stubName in a registry created on rmiPort.
     */
    public Registry bind(String stubName, int rmiPort) throws RemoteException {
        Registry reg = LocateRegistry.createRegistry(rmiPort);
        reg.rebind(stubName, UnicastRemoteObject.exportObject(this, 0));
        return reg;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: HostViewerStandIn stubName rmiPort imageFolder [patientName [patientId]]");
            System.exit(2);
        }
        HostViewerStandIn host = new HostViewerStandIn(new File(args[2]),
                args.length > 3 ? args[3] : null, args.length > 4 ? args[4] : null);
        host.bind(args[0], Integer.parseInt(args[1]));
        System.out.printf("Host viewer stand-in: %d image(s) from %s as '%s' on RMI port %s%n",
                host.getImageCount(), args[2], args[0], args[1]);
    }
}
