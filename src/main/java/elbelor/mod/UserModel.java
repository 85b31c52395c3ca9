package elbelor.mod;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user as the host reports it.
 */
public class UserModel {
    private String sessionId = "";
    private String id = "";
    private String pw = "";
    private String role = "";
    private String name = "";
    private String group = "";
    /**
     * Every field starts non-null, so a no-argument instance needs no null checks.
     */
    private List<String> archiveDns = new ArrayList<>();
    private int pwExpiration = 0;

    public UserModel() {
    }

    public UserModel(String sessionId, String id, String pw, String role, String name, String group,
            List<String> archiveDns, int pwExpiration) {
        this.sessionId = sessionId;
        this.id = id;
        this.pw = pw;
        this.role = role;
        this.name = name;
        this.group = group;
        this.archiveDns = archiveDns;
        this.pwExpiration = pwExpiration;
    }

    public String getId() {
        return id;
    }

    /**
     * Archive DNs from text separated by commas or semicolons, e.g. "a, b;c" gives [a, b, c]; null
     * gives an empty list.
     */
    public static List<String> str2dns(String s) {
        List<String> dns = new ArrayList<>();
        if (s == null) return dns;
        // Adjacent separators give blank pieces, which are dropped: "a,,b" gives [a, b].
        for (String dn : s.split("[,;]")) {
            if (!dn.isBlank()) dns.add(dn.trim());
        }
        return dns;
    }
}
