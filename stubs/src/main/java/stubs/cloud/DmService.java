// Stand-in for the vendor cloud's device-management ("/aae/") XML service: reads the XML bodies
// the app's app.api.model requests send and answers in the form the app.api.handler parsers read,
// from the CloudState.
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DmService {
    // Statuses as app.request.RequestExecutor maps them.
    static final int OK = 0;
    static final int ACCESS_DENIED = 1;
    static final int INVALID_INPUT = 2;
    static final int FORBIDDEN = 5;
    static final int UNAVAILABLE = 6;
    static final int SESSION_EXPIRED = 12;

    /**
     * Accounts, cameras and sessions all live in the shared in-memory CloudState, so unlike the
     * vendor's cloud, nothing here outlasts the process.
     */
    private final CloudState state;

    public DmService(CloudState state) {
        this.state = state;
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring("/aae/".length()).replace("/", "");
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "");
                return;
            }
            Element request;
            try {
                request = parse(readAll(exchange.getRequestBody()));
            } catch (Exception e) {
                send(exchange, 400, "");
                return;
            }
            String reply = answer(name, request, exchange.getRequestHeaders().getFirst("Host"));
            if (reply == null) {
                send(exchange, 404, "");
            } else {
                send(exchange, 200, reply);
            }
        } finally {
            exchange.close();
        }
    }

    /** The reply document for one request, or null for a path the service does not have. */
    String answer(String name, Element rq, String host) {
        switch (name) {
            case "getservicearea":
                return serviceArea(rq, host);
            case "registration":
                return register(rq);
            case "login":
                return login(rq);
            case "listprofile":
                return listProfile(rq);
            case "logout":
                return logout(rq);
            case "pns_reg":
                return registerPns(rq);
            case "set_offlinenotification":
                return setOfflineNotification(rq);
            case "unregister":
                return unregister(rq);
            case "userbindtodevice_list":
                return listBoundUsers(rq);
            case "userbindtodevice_update":
                return updateBoundUsers(rq);
            default:
                return null;
        }
    }

    private String serviceArea(Element rq, String host) {
        Reply r = new Reply("getservicearea");
        if (!state.checkPassword(text(rq, "userid"), text(rq, "passwd"))) {
            return r.status(ACCESS_DENIED).add("servicearea", "").time();
        }
        String area = state.serviceArea != null ? state.serviceArea : (host == null ? "127.0.0.1" : host);
        return r.status(OK).add("servicearea", area).time();
    }

    private String register(Element rq) {
        Reply r = new Reply("registration");
        String id = text(rq, "userid");
        String password = text(rq, "passwd");
        if (id.isEmpty() || password.isEmpty()) {
            return r.status(INVALID_INPUT).add("errdesc", "userid and passwd are required").time();
        }
        CloudState.Account a = state.register(id, password);
        if (a == null) {
            // The app's registration call shows the server's errdesc for status 6.
            return r.status(UNAVAILABLE).add("errdesc", "The account " + id + " already exists.").time();
        }
        a.firstName = text(rq, "firstname");
        a.lastName = text(rq, "lastname");
        a.nickname = text(rq, "nickname");
        return r.status(OK).add("errdesc", "").time();
    }

    private String login(Element rq) {
        Reply r = new Reply("login");
        String id = text(rq, "userid");
        if (!state.checkPassword(id, text(rq, "passwd"))) {
            return r.status(ACCESS_DENIED).time();
        }
        CloudState.Account a = state.account(id);
        CloudState.Session s = state.login(id, text(rq, "devicemd5mac"), text(rq, "devicename"));
        r.status(OK)
                .add("usersvclevel", "1")
                .add("cusid", a.cusId)
                .add("userticket", s.userTicket)
                .add("usernickname", a.nickname)
                .add("userlastname", a.lastName)
                .add("ssoflag", "0")
                .add("deviceid", s.deviceId)
                .add("deviceticket", s.deviceTicket);
        for (String relay : state.relayInfos) {
            r.add("relayinfo", relay);
        }
        for (String stun : state.stunInfos) {
            r.add("stuninfo", stun);
        }
        for (String turn : state.turnInfos) {
            r.add("turninfo", turn);
        }
        return r.add("deviceticketexpiretime", CloudState.time(s.expireTime)).time();
    }

    private String listProfile(Element rq) {
        Reply r = new Reply("listprofile");
        CloudState.Session s = state.session(text(rq, "deviceticket"));
        int status = check(s, rq, "cusid", null);
        if (status == OK && !s.userTicket.equals(text(rq, "userticket"))) {
            status = FORBIDDEN;
        }
        if (status != OK) {
            return r.status(status).time();
        }
        r.status(OK);
        for (CloudState.Camera c : state.camerasOf(s.account)) {
            profile(r, c, c.pairedShareCode);
        }
        for (CloudState.Camera c : state.sharedWith(s.account)) {
            profile(r, c, c.boundUsers.get(s.account));
        }
        return r.add("deviceticketexpiretime", CloudState.time(s.expireTime)).time();
    }

    private void profile(Reply r, CloudState.Camera c, String pairedShareCode) {
        r.open("profile")
                .add("deviceid", c.deviceId)
                .add("devicestatus", c.status)
                .add("devicename", c.name)
                .add("deviceservice", c.service)
                .add("devicenat", c.nat)
                .add("devicedesc", c.desc)
                .add("deviceip", c.ip)
                .add("paired_share_code", pairedShareCode)
                .close("profile");
    }

    private String logout(Element rq) {
        Reply r = new Reply("logout");
        String ticket = text(rq, "deviceticket");
        int status = check(state.session(ticket), rq, "cusid", "deviceid");
        if (status == OK) {
            state.logout(ticket);
        }
        return r.status(status).time();
    }

    private String registerPns(Element rq) {
        Reply r = new Reply("pns_reg");
        CloudState.Session s = state.session(text(rq, "deviceticket"));
        int status = check(s, rq, "cusid", "deviceid");
        if (status == OK) {
            state.setPushToken(s.deviceId, text(rq, "pnstoken"));
        }
        return r.status(status).time();
    }

    private String setOfflineNotification(Element rq) {
        Reply r = new Reply("set_offlinenotification");
        CloudState.Session s = state.session(text(rq, "deviceticket"));
        int status = check(s, rq, "customerid", null);
        String deviceId = text(rq, "deviceid");
        if (status == OK && deviceId.isEmpty()) {
            status = INVALID_INPUT;
        }
        if (status == OK) {
            state.setOfflineNotification(deviceId, true);
        }
        return r.status(status).time();
    }

    private String unregister(Element rq) {
        Reply r = new Reply("unregister");
        CloudState.Session s = state.session(text(rq, "deviceticket"));
        int status = check(s, rq, "cusid", null);
        if (status == OK) {
            status = ownedCamera(s, text(rq, "unregisterdeviceid"));
        }
        if (status == OK) {
            state.removeCamera(text(rq, "unregisterdeviceid"));
        }
        return r.status(status).time();
    }

    private String listBoundUsers(Element rq) {
        Reply r = new Reply("userbindtodevice_list");
        CloudState.Session s = state.session(text(rq, "deviceticket"));
        int status = check(s, rq, "cusid", "deviceid");
        String cameraId = text(rq, "todeviceid");
        if (status == OK) {
            status = ownedCamera(s, cameraId);
        }
        r.status(status).addTime();
        if (status == OK) {
            for (String user : state.boundUsers(cameraId)) {
                r.add("userid", user);
            }
        }
        return r.end();
    }

    private String updateBoundUsers(Element rq) {
        Reply r = new Reply("userbindtodevice_update");
        CloudState.Session s = state.session(text(rq, "deviceticket"));
        int status = check(s, rq, "cusid", "deviceid");
        String cameraId = text(rq, "todeviceid");
        if (status == OK) {
            status = ownedCamera(s, cameraId);
        }
        if (status == OK) {
            Map<String, String> users = new LinkedHashMap<>();
            NodeList list = rq.getElementsByTagName("paireduser");
            for (int i = 0; i < list.getLength(); i++) {
                Element u = (Element) list.item(i);
                String userId = text(u, "userid");
                if (userId.isEmpty()) {
                    status = INVALID_INPUT;
                    break;
                }
                users.put(userId, text(u, "paired_share_code"));
            }
            if (status == OK) {
                state.setBoundUsers(cameraId, users);
            }
        }
        return r.status(status).time();
    }

    /** Checks the session against the request's customer id and (when named) device id. */
    private int check(CloudState.Session s, Element rq, String cusIdTag, String deviceIdTag) {
        if (s == null) {
            return SESSION_EXPIRED;
        }
        if (!s.cusId.equals(text(rq, cusIdTag))) {
            return FORBIDDEN;
        }
        if (deviceIdTag != null && !s.deviceId.equals(text(rq, deviceIdTag))) {
            return FORBIDDEN;
        }
        return OK;
    }

    private int ownedCamera(CloudState.Session s, String cameraId) {
        CloudState.Camera c = state.camera(cameraId);
        if (c == null) {
            return INVALID_INPUT;
        }
        return c.owner.equalsIgnoreCase(s.account) ? OK : FORBIDDEN;
    }

    // ---- XML in and out

    static Element parse(byte[] body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setExpandEntityReferences(false);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        return doc.getDocumentElement();
    }

    /** The trimmed text of the first child element of that name, or "". */
    static String text(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equalsIgnoreCase(tag)) {
                return n.getTextContent().trim();
            }
        }
        return "";
    }

    /** A reply document: root element, children in the order added. */
    static class Reply {
        private final String root;
        private final StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");

        Reply(String root) {
            this.root = root;
            sb.append('<').append(root).append('>');
        }

        Reply status(int status) {
            return add("status", String.valueOf(status));
        }

        Reply add(String tag, String value) {
            sb.append('<').append(tag).append('>').append(escape(value == null ? "" : value))
                    .append("</").append(tag).append('>');
            return this;
        }

        Reply open(String tag) {
            sb.append('<').append(tag).append('>');
            return this;
        }

        Reply close(String tag) {
            sb.append("</").append(tag).append('>');
            return this;
        }

        Reply addTime() {
            return add("time", CloudState.now());
        }

        /** Adds the server time and closes the document. */
        String time() {
            return addTime().end();
        }

        String end() {
            return sb.append("</").append(root).append('>').toString();
        }
    }

    static String escape(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        }
    }
}
