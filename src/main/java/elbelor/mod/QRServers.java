/*
 * Keeps one shared, lazily created server list, filled from the JSON file on the first getInstance
 * and written back only by saveJson. add changes only the list in memory, and a missing or
 * unreadable file leaves the list empty. Names act as keys, so adding a server drops any earlier
 * one with the same name.
 */
package elbelor.mod;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import elbelor.util.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The known query/retrieve servers, kept in qrservers.json in the working directory.
 */
public class QRServers {
    protected static Logger log = LoggerFactory.getLogger(QRServers.class);

    private static QRServers instance = null;

    private List<QRServerModel> servers = new ArrayList<>();

    public static synchronized QRServers getInstance() {
        if (instance == null) {
            instance = new QRServers();
            // Loading inside the synchronized method means two threads asking at once still read
            // the file only once.
            instance.loadJson();
        }
        return instance;
    }

    private Path getJsonPath() {
        return Paths.get(System.getProperty("user.dir"), "qrservers.json");
    }

    /**
     * Adds the server, replacing one of the same name.
     */
    public void add(QRServerModel svr) {
        servers.removeIf(s -> s.getQrn().equals(svr.getQrn()));
        servers.add(svr);
    }

    private void loadJson() {
        try {
            String json = new String(Files.readAllBytes(getJsonPath()), StandardCharsets.UTF_8);
            List<QRServerModel> read = JsonUtil.createGson().fromJson(json, new TypeToken<List<QRServerModel>>(){}.getType());
            // Gson gives null for a file holding only JSON null; keeping the current list then
            // avoids a null list.
            if (read != null) servers = read;
        } catch (Exception e) {
            log.trace("QRServers: no server list read from {}", getJsonPath());
        }
    }

    public boolean saveJson() {
        try {
            Files.write(getJsonPath(), JsonUtil.createGson().toJson(servers).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            log.warn("QRServers.saveJson failed", e);
            return false;
        }
    }
}
