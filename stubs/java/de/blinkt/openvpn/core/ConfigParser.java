// Stand-in for ics-openvpn's de.blinkt.openvpn.core.ConfigParser (the device's VPN client): reads
// the text of an .ovpn file and turns it into a VpnProfile.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    /** Each option name with the argument lists of its lines, in file order. */
    private final Map<String, List<List<String>>> options = new HashMap<>();

    /**
     * One option per line, arguments split on white space; '#' and ';' start comments. Inline
     * files such as {@code <ca>...</ca>} are skipped.
     */
    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String block = null;
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (block != null) {
                if (line.equals("</" + block + ">")) {
                    block = null;
                }
            } else if (line.startsWith("<")) {
                if (!line.endsWith(">") || line.startsWith("</")) {
                    throw new ConfigParseError("Unexpected line: " + line);
                }
                block = line.substring(1, line.length() - 1);
            } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith(";")) {
                List<String> args = Arrays.asList(line.split("\\s+"));
                List<List<String>> lines = options.get(args.get(0));
                if (lines == null) {
                    options.put(args.get(0), lines = new ArrayList<>());
                }
                lines.add(args);
            }
        }
        if (block != null) {
            throw new ConfigParseError("Inline block <" + block + "> is not closed");
        }
    }

    /** The server is the first {@code remote host [port]}; the port falls back to "port", then 1194. */
    public VpnProfile convertProfile() throws ConfigParseError {
        List<List<String>> remotes = options.get("remote");
        if (remotes == null || remotes.get(0).size() < 2) {
            throw new ConfigParseError("The configuration names no remote server");
        }
        List<String> remote = remotes.get(0);
        List<List<String>> port = options.get("port");
        VpnProfile profile = new VpnProfile("converted Profile");
        profile.mServerName = remote.get(1);
        if (remote.size() > 2) {
            profile.mServerPort = remote.get(2);
        } else if (port != null && port.get(0).size() > 1) {
            profile.mServerPort = port.get(0).get(1);
        } else {
            profile.mServerPort = "1194";
        }
        return profile;
    }
}
