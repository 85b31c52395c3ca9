/*
 * Exercises the Config singleton in four ways: saving to and loading from a JSON file, importing a
 * legacy mView.xml, deriving the study date range from a stored setting, and normalising server
 * URLs. Every test uses the same Config.getInstance(), so values set in one test stay in memory
 * for the other tests and for other test classes.
 */
package elbelor.cmn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.etc.Pair;

class ConfigTest {

    @Test
    void savedJsonHoldsValuesAndNewerFileValuesWinOnLoad(@TempDir Path dir) throws Exception {
        Config cfg = Config.getInstance();
        cfg.setString("bus/test/saved", "first");
        // The save target sits in a sub folder that does not exist yet in the fresh temp dir, so a
        // true result also means Save created that folder.
        Path json = dir.resolve("sub/config.json");
        assertTrue(cfg.Save(json.toString()));

        String text = Files.readString(json);
        assertTrue(text.contains("\"saved\"") && text.contains("\"first\""), text);

        // an edit made to the file later than the one in memory is taken on Load
        Files.writeString(json, text.replace("\"first\"", "\"second\"")
                .replaceAll("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", "2099-01-01 00:00:00"));
        assertTrue(cfg.Load(json.toString()));
        assertEquals("second", cfg.getString("bus/test/saved", ""));
        // A missing file gives false rather than an exception.
        assertFalse(cfg.Load(dir.resolve("missing.json").toString()));
    }

    @Test
    void legacyMViewXmlImportsSettingsAndTheStorageServer(@TempDir Path dir) throws Exception {
        Path xml = dir.resolve("mView.xml");
        Files.writeString(xml, "<AppConfig><LastUsr>doctor1</LastUsr>"
                + "<SvrAet>STORE_AE</SvrAet><SvrIp>10.1.2.3</SvrIp><SvrDcmSndPort>104</SvrDcmSndPort></AppConfig>");

        Config cfg = Config.getInstance();
        assertTrue(cfg.LoadLegacy_mViewConfig(xml.toString()));

        assertEquals("doctor1", cfg.getString("mView/login/lastuser", ""));
        // The imported server list is read from qrservers.json in the working directory. The AET,
        // IP and port from the xml must all appear there.
        String servers = new String(Files.readAllBytes(Paths.get(System.getProperty("user.dir"), "qrservers.json")), StandardCharsets.UTF_8);
        assertTrue(servers.contains("STORE_AE") && servers.contains("10.1.2.3") && servers.contains("104"), servers);
        assertFalse(Files.exists(xml), "an imported legacy file is removed");
        assertFalse(cfg.LoadLegacy_mViewConfig(dir.resolve("none.xml").toString()));
    }

    @Test
    void studyDateRangeFromSettings() {
        Config cfg = Config.getInstance();
        // Two dates joined by '~' give an explicit range. A named span such as "1 Week" gives
        // today minus seven days up to today.
        cfg.setString("mView/search/fromto", "2024-01-02~2024-03-04");
        Pair<LocalDate, LocalDate> range = cfg.getStudyDate();
        assertEquals(LocalDate.of(2024, 1, 2), range.getK());
        assertEquals(LocalDate.of(2024, 3, 4), range.getV());

        cfg.setString("mView/search/fromto", "1 Week");
        range = cfg.getStudyDate();
        assertEquals(LocalDate.now().minusDays(7), range.getK());
        assertEquals(LocalDate.now(), range.getV());
    }

    @Test
    void serverUrlsAreNormalizedAndOnlyABareIpGetsThePort() {
        Config cfg = Config.getInstance();
        assertEquals("http://10.1.2.3:7393", cfg.convertUrl("10.1.2.3/"));
        assertEquals("https://report.example", cfg.convertUrl("https://report.example"));
    }
}
