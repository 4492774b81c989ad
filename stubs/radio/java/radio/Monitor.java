/*
 * Stand-in for the radio's background-play status, Alexa sign-in, remote-control keys and quitting.
 */
package radio;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.Properties;

/**
 * The stand-in radio's part for the app's background monitor (/background_play_status, /play_background), Alexa
 * (/Alexa_login_req, _resp, /Alexa_logout_req; state alexa.*), keys (/Sendkey) and quitting (/exit, counted in state "exits").
 */
final class Monitor {
    private Monitor() {
    }

    /** The reply to a command of this part, or null when the command is another part's. */
    static String answer(String command, Map<String, String> params) {
        if (command.equals("background_play_status")) {
            // the /playinfo of what plays: its tags (sid 7 once a file ended), time, volume and mute
            return RadioStandIn.playinfo();
        }
        if (command.equals("Sendkey")) {
            // /Sendkey?key=K (the remote control's keys): every key the radio got, in order, in state "keys" ("1,9,10")
            String keys = RadioStandIn.state.getProperty("keys", "");
            RadioStandIn.state.setProperty("keys", (keys.isEmpty() ? "" : keys + ",") + params.getOrDefault("key", ""));
            return "<result>OK</result>";
        }
        if (command.equals("play_background")) {
            return playBackground(params.getOrDefault("url", ""));
        }
        if (command.equals("Alexa_login_req")) {
            // the radio's Alexa sign-in data: linked or not, its serial number (DSN), the PKCE code challenge, its product id
            Properties state = RadioStandIn.state;
            return "<result>" + RadioStandIn.tag("AlexaLogin", "1".equals(state.getProperty("alexa.linked")) ? "Y" : "N")
                    + RadioStandIn.tag("DSN", state.getProperty("alexa.dsn")) + RadioStandIn.tag("CodeChallenge", state.getProperty("alexa.challenge"))
                    + RadioStandIn.tag("ProductID", state.getProperty("alexa.product")) + "</result>";
        }
        if (command.equals("Alexa_login_resp")) {
            // /Alexa_login_resp?AuthCode=&ClientID=&RedirURI=: linked when all three came; kept in state alexa.code/alexa.client/alexa.redirect
            String code = params.getOrDefault("AuthCode", "");
            String client = params.getOrDefault("ClientID", "");
            String redirect = params.getOrDefault("RedirURI", "");
            if (code.isEmpty() || client.isEmpty() || redirect.isEmpty()) {
                return "INVALID_CMD";
            }
            RadioStandIn.state.setProperty("alexa.code", code);
            RadioStandIn.state.setProperty("alexa.client", client);
            RadioStandIn.state.setProperty("alexa.redirect", redirect);
            RadioStandIn.state.setProperty("alexa.linked", "1");
            return "<result>OK</result>";
        }
        if (command.equals("Alexa_logout_req")) {
            RadioStandIn.state.setProperty("alexa.linked", "0");
            return "<result>OK</result>";
        }
        if (command.equals("exit")) {
            // /exit: the app lets the radio go; counted in state "exits"
            RadioStandIn.state.setProperty("exits", String.valueOf(Integer.parseInt(RadioStandIn.state.getProperty("exits", "0")) + 1));
            return "<result>OK</result>";
        }
        return null;
    }

    /** The next_play_id, _name and _url of the file after this one in its folder (past folders, round to the first). */
    private static String next(String id) {
        JSONObject folder = RadioStandIn.nodes.get(id.substring(0, id.lastIndexOf('_')));
        JSONArray items = folder == null ? null : folder.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            if (items.optJSONObject(i).optString("id").equals(id)) {
                for (int j = 1; j < items.length(); j++) {
                    JSONObject item = items.optJSONObject((i + j) % items.length());
                    if (item.has("url")) {
                        return RadioStandIn.tag("next_play_id", item.optString("id")) + RadioStandIn.tag("next_play_name", item.optString("name"))
                                + RadioStandIn.tag("next_play_url", item.optString("url"));
                    }
                }
            }
        }
        return "";
    }

    /**
     * /play_background?url=U[&menu=M]: the app's background monitor hands the radio the next item by its stream url;
     * the radio plays the file of that url (as /play_stn does) and replies the file after it in its folder
     * (next_play_id, next_play_name, next_play_url); an unknown url: INVALID_CMD.
     */
    private static String playBackground(String url) {
        for (Map.Entry<String, JSONObject> node : RadioStandIn.nodes.entrySet()) {
            if (!url.isEmpty() && url.equals(node.getValue().optString("url")) && node.getKey().equals(node.getValue().optString("id"))) {
                String id = node.getKey();
                String reply = Drives.answer("play_stn", new java.util.HashMap<>(Map.of("id", id))); // the file plays as by /play_stn
                if (reply == null) {
                    return "INVALID_CMD";
                }
                return "<result>" + RadioStandIn.tag("rt", "OK") + next(id) + "</result>";
            }
        }
        return "INVALID_CMD";
    }
}
