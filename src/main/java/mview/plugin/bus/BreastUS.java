/*
 * Starts the Segment Drawer JavaFX plugin window. It first warns if the JVM lacks "--add-opens"
 * options, then claims the RMI registry port through PluginStubSvr. Only if that bind succeeds
 * does it look up the peer stub named in the launch arguments, load the FXML view and take its
 * SegDrawerController. The controller then drives the rest: it may handle the display itself, and
 * otherwise it receives the close request and a final afterInit call once the stage is shown.
 */
package mview.plugin.bus;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import elbelor.mview.plugin.PluginStubClt;
import elbelor.util.EtcUtil;

import mview.plugin.ctr.SegDrawerController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BreastUS extends Application {
    protected static Logger log = LoggerFactory.getLogger(BreastUS.class);

    private SegDrawerController busCtr = null;

    public void start(Stage stg) throws Exception
    {
        // the JavaFX modules need "--add-opens" JVM options
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        // The check only warns: the error box blocks until dismissed, and startup then goes on
        // whether or not the option was found.
        boolean checked_vm = false;
        for (String s : runtimeMxBean.getInputArguments()) {
            if (s.indexOf("--add-opens") >= 0) checked_vm=true;
        }
        if (!checked_vm) {
            MyFxGui.showErrBox("not enough VM arguments");
        }

        PluginStubSvr pluginStubSvr = PluginStubSvr.getInstance();
        String pluginStubNm = "MVWPLUGIN2";
        int pluginRmiPort = 32312;
        // Binding returns true only when the port was free and a registry was created on it; on
        // false, start returns without building any window.
        boolean bBindSuccess = pluginStubSvr.bind(pluginStubNm, pluginRmiPort);
        if (bBindSuccess) {
            Application.Parameters params = getParameters();
            List<String> prs = params.getRaw();
            // The first two raw launch arguments give the peer's stub name and port. With fewer
            // than two, or a port that safeCastInt does not turn into a positive number, the
            // lookup is skipped and the window still opens.
            if (prs.size() >= 2) {
                String stubnm = prs.get(0);
                String sport = prs.get(1);
                int rmiport = EtcUtil.safeCastInt(sport);
                if (rmiport > 0) {
                    PluginStubClt.getInstance().lookup(stubnm, rmiport);
                }
            }

            Parent root = null;
            URL fxml = getClass().getResource("/mview/plugin/vw/BreastUs.fxml");
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(fxml);
            log.trace("loader: " + fxml.getPath());

            loader.setBuilderFactory(new JavaFXBuilderFactory());
            try (InputStream in = fxml.openStream()) {
                root = loader.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A failed FXML load ends the program, which would otherwise hold the registry port
            // with no window.
            if (root==null) {
                Runtime.getRuntime().exit(1);
                return;
            }

            busCtr = loader.getController();
            // A true result means the controller shows the segment list on its own, so no scene is
            // built, the close handler is not set and afterInit is not called.
            if (busCtr.customSegListDisplay()) return;

            Scene scn = new Scene(root, 1124, 800);
            scn.getStylesheets().add(getClass().getResource("/dialogbox.css").toExternalForm());
            stg.setScene(scn);
            stg.setTitle("Segment Drawer");
            stg.show();
            // Closing the window hands cleanup to the controller's closeApp.
            stg.setOnCloseRequest(new EventHandler<WindowEvent>() {
                public void handle(WindowEvent we) {
                    busCtr.closeApp();
                }
            });

            // Called last, so the stage is already shown and the close handler is in place when
            // the controller finishes its setup.
            busCtr.afterInit();
        }
    }

    /**
     * Arguments are only traced here; launch passes the same array on, where start reads it back
     * through getParameters().getRaw().
     */
    public static void main(String[] args)
    {
        for (String arg : args) {
            log.trace(arg);
        }
        launch(args);
    }
}
