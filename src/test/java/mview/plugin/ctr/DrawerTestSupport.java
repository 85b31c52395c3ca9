/*
 * Test helpers that open the segmentation drawer window from BreastUs.fxml, feed it an image
 * through its private prepareDiag, and read its private diagnosis list by reflection. Work on
 * nodes and stages runs inside FxTestSupport.onFx, and waitFor polls its condition on the FX
 * thread, so the test thread never reads the scene directly. freePort and useAnalysisServer
 * together write a config.xml that names a localhost port with no socket open on it.
 */
package mview.plugin.ctr;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import elbelor.cmn.DicomImage;

import mview.plugin.FxTestSupport;
import mview.plugin.mod.PrgsIndStkPn;

/**
 * Opens the drawer window as BreastUS does and reads the controller's private state.
 */
class DrawerTestSupport {

    static SegDrawerController openDrawer() throws Exception {
        // Loading, building the Stage and showing it share one onFx call because JavaFX requires a
        // Stage to be created on the FX application thread.
        return FxTestSupport.onFx(() -> {
            FXMLLoader loader = new FXMLLoader(DrawerTestSupport.class.getResource("/mview/plugin/vw/BreastUs.fxml"));
            Parent root = loader.load();
            Stage stg = new Stage();
            stg.setScene(new Scene(root, 1124, 800));
            stg.show();
            return loader.getController();
        });
    }

    /**
     * A drawer holding stubs/samples/us_mass.png, loaded as a local file is: through prepareDiag.
     */
    static SegDrawerController drawerWithLocalImage() throws Exception {
        SegDrawerController ctr = openDrawer();
        // basedir falls back to the working directory when the build does not set it.
        File f = new File(System.getProperty("basedir", "."), "stubs/samples/us_mass.png");
        DicomImage img = new DicomImage(ImageIO.read(f), null, f.getAbsolutePath());
        FxTestSupport.onFx(() -> {
            // A fresh progress pane over fxContApn is put on the controller before prepareDiag
            // runs, as every drawer test here does.
            ctr.prgsiStkpn = new PrgsIndStkPn(ctr.fxContApn, 300, 300);
            // prepareDiag is private, so it is reached through call; its single argument is a
            // one-image list.
            call(ctr, "prepareDiag", List.of(img));
            return null;
        });
        // Polled rather than asserted at once, since the list item may appear after prepareDiag
        // returns.
        waitFor(() -> ctr.listView.getItems().size() == 1);
        return ctr;
    }

    /**
     * Port 0 lets the OS pick a free port; the socket is closed on return, so the number is free
     * but nothing listens on it.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Points the program's config.xml in the working directory at an analysis server.
     */
    static void useAnalysisServer(int port) throws Exception {
        // Replaces any existing config.xml in user.dir.
        Files.writeString(Path.of(System.getProperty("user.dir"), "config.xml"),
                "<PositionConfig><AiServerAddress>http://localhost:" + port + "</AiServerAddress></PositionConfig>");
    }

    /**
     * Searches only the target's own class, not its superclasses, and matches on name and
     * parameter count alone, so two overloads with equal arity resolve to whichever
     * getDeclaredMethods lists first; primitive parameters accept boxed arguments, such as 0.96 as
     * a Double.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @SuppressWarnings("unchecked")
    static List<SingleDiagInfoModel> diagList(SegDrawerController ctr) throws Exception {
        // Returns the controller's own list object, so later changes by the controller show
        // through it.
        Field f = SegDrawerController.class.getDeclaredField("_listDiag");
        f.setAccessible(true);
        return (List<SingleDiagInfoModel>) f.get(ctr);
    }

    /**
     * Waits up to 30 s for the condition, checked on the FX thread.
     */
    static void waitFor(BooleanSupplier condition) throws Exception {
        // The deadline is checked only after a failed try, so the condition gets at least one
        // check and roughly 300 rounds at 100 ms each.
        long end = System.currentTimeMillis() + 30000;
        while (!FxTestSupport.onFx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(100);
        }
    }
}
