/*
 * Sets three Config values, saves them, and checks that config.xml appears in the working
 * directory. It then expects a new Config to come up with the same values, so the constructor must
 * load that file.
 */
package mview.plugin.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class ConfigTest {

    @Test
    void settingsRoundTripThroughConfigXmlInWorkingDirectory() {
        Config cfg = new Config();
        cfg.setAiServerAddress("http://127.0.0.1:18080");
        cfg.setStrLengthLimit(42);
        cfg.setAutoRunSetting(true);
        cfg.save();

        // The file is written into user.dir, so each run leaves a config.xml in the directory the
        // tests start from.
        assertTrue(new File(System.getProperty("user.dir"), "config.xml").isFile());
        Config reread = new Config();
        assertEquals("http://127.0.0.1:18080", reread.getAiServerAddress());
        assertEquals(42, reread.getStrLengthLimit());
        assertTrue(reread.getAutoRunSetting());
    }
}
