package server;

/**
 * Replacement server (stand-in for the app's update service): the update info XML (app
 * versions, database and engine versions, feature switches) at /config/upgrade, asked for with
 * the app's language (?lan=values-xx). It answers the file the store holds for that language
 * ("config/upgrade_values-xx"), else the general one ("config/upgrade"); a publisher (or a test)
 * PUTs them. With none held there is no update info (404).
 */
public class UpdateInfoHandler extends Handler {

    @Override
    public String[] paths() {
        return new String[]{"/config/upgrade"};
    }

    @Override
    public Reply path(Request request, Store store) {
        if ("PUT".equals(request.method)) {
            String lan = request.params.get("lan");
            store.putFile(lan == null ? "config/upgrade" : "config/upgrade_" + lan, request.body);
            return Reply.text("ok");
        }
        byte[] xml = store.getFile("config/upgrade_" + request.params.get("lan"));
        if (xml == null) {
            xml = store.getFile("config/upgrade");
        }
        if (xml == null) {
            return new Reply(404, "text/plain", "no update info".getBytes());
        }
        return new Reply(200, "text/xml; charset=utf-8", xml);
    }
}
