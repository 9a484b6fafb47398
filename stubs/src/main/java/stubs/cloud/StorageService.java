// Stand-in for the vendor's cloud-storage service: the XML API the app's cloud client
// (app.cloud.sdk.api.ApiClient) posts to (sign-in, attachable devices, folders and files, the
// keyword query, share codes, password change), the web relay's downloads and previews, the
// clip-cut job facade (JSON) and the account portal's exchange, answered from the CloudDrive and
// the accounts and cameras of the CloudState.
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static stubs.cloud.DmService.Reply;
import static stubs.cloud.DmService.parse;
import static stubs.cloud.DmService.readAll;
import static stubs.cloud.DmService.send;
import static stubs.cloud.DmService.text;

public class StorageService {
    // Statuses the app's cloud tasks read (ProfileLoader, FolderListFetcher).
    static final int OK = 0;
    /** Wrong password, or a token the service did not hand out. */
    static final int AUTH_FAILED = 2;
    /** No such entry or share code. */
    static final int NOT_FOUND = 218;
    /** The folder to copy into is gone (the app then makes its favourites folder anew). */
    static final int NO_TARGET_FOLDER = 216;
    /** A field missing, or an entry of the wrong kind. */
    static final int BAD_REQUEST = 225;
    /** The entry is neither the user's nor shared with the user. */
    static final int NO_PERMISSION = 235;
    static final int NO_ACCOUNT = 10000;

    /** The folder id the app browses for the account's own root. */
    static final String ROOT_ALIAS = "-22";

    private final CloudState state;
    private final CloudDrive drive;

    public StorageService(CloudState state) {
        this.state = state;
        this.drive = state.drive;
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (path.startsWith("/webrelay/directdownload/")) {
                download(exchange, path);
                return;
            }
            if (path.startsWith("/webrelay/getvideosnapshot/")) {
                preview(exchange, path);
                return;
            }
            if (path.equals("/pub/LiveUpdate/Release/Wireless/wlan_update_v2.zip")) {
                firmwareList(exchange);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "");
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            if (path.equals("/coralfacade/submitasyncjob")) {
                submitJob(exchange, new String(body, StandardCharsets.UTF_8));
                return;
            }
            if (path.equals("/aaa/exchange")) {
                portalExchange(exchange, new String(body, StandardCharsets.UTF_8));
                return;
            }
            Element request;
            try {
                request = parse(body);
            } catch (Exception e) {
                send(exchange, 400, "");
                return;
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            String reply = answer(path.endsWith("/") ? path.substring(0, path.length() - 1) : path, request,
                    host == null ? "127.0.0.1" : host, cookieToken(exchange));
            send(exchange, reply == null ? 404 : 200, reply == null ? "" : reply);
        } finally {
            exchange.close();
        }
    }

    /** The reply document for one XML request, or null for a path the service does not have. */
    String answer(String path, Element rq, String host, String cookieToken) {
        switch (path) {
            case "/member/requestservicegateway":
                return serviceGateway(rq, host);
            case "/member/requesttoken":
                return token(rq, host);
            case "/member/browseattachabledevice":
                return attachableDevices(rq, host);
            case "/member/changepassword":
                return changePassword(rq);
            case "/find/sqlquery":
                return sqlQuery(rq, cookieToken);
            case "/folder/browse":
                return browse(rq);
            case "/folder/slidingbrowse":
                return slidingBrowse(rq);
            case "/folder/create":
                return createFolder(rq);
            case "/folder/remove":
                return remove(rq, true);
            case "/folder/getmysyncfolder":
                return syncFolder(rq);
            case "/file/copy":
                return copy(rq);
            case "/file/remove":
                return remove(rq, false);
            case "/fsentry/rename":
                return rename(rq);
            case "/sharecode/getsharecode":
                return getShareCode(rq);
            case "/sharecode/setadvancedsharecode":
                return setShareCode(rq);
            case "/sharecode/deletesharecode":
                return deleteShareCode(rq);
            case "/sharecode/getinfobysharecode":
                return shareCodeInfo(rq);
            default:
                return null;
        }
    }

    // ---- sign-in and account (service gateway)

    private int signIn(String userId, String password) {
        if (state.account(userId) == null) {
            return NO_ACCOUNT;
        }
        return state.checkPassword(userId, password) ? OK : AUTH_FAILED;
    }

    private String serviceGateway(Element rq, String host) {
        Reply r = new Reply("requestservicegateway");
        int status = signIn(text(rq, "userid"), text(rq, "password"));
        if (status != OK) {
            return r.status(status).time();
        }
        return r.status(OK).add("servicegateway", host).time();
    }

    private String token(Element rq, String host) {
        Reply r = new Reply("aaa");
        String userId = text(rq, "userid");
        int status = signIn(userId, text(rq, "password"));
        if (status != OK) {
            return r.status(status).time();
        }
        CloudDrive.Package p = drive.storagePackage(userId);
        List<String> relays = drive.relaysFor(host);
        r.status(OK).add("token", drive.newToken(userId)).add("inforelay", relays.get(0)).add("webrelay", host)
                .add("searchserver", host).add("coralfacade", host).add("auxpasswordurl", "").addTime();
        for (String relay : relays.subList(1, relays.size())) {
            r.add("inforelay", relay);
        }
        r.open("package").add("id", p.id).add("display", p.display).add("capacity", p.capacity)
                .add("expire", p.expire).close("package");
        return r.end();
    }

    private String attachableDevices(Element rq, String host) {
        Reply r = new Reply("browseattachabledevice");
        String userId = text(rq, "userid");
        int status = signIn(userId, text(rq, "passwd"));
        if (status != OK) {
            return r.status(status).end();
        }
        r.status(OK).add("oauthresponse", "");
        for (CloudState.Camera c : state.camerasOf(userId)) {
            CloudDrive.Plan plan = drive.plan(c);
            String key = CloudDrive.cameraKey(c);
            r.open("attachabledevice").add("owneruserid", c.owner).add("deviceid", key)
                    .add("attachabledevicename", key).add("devicemanagerhost", host).add("merchandisetype", "camera")
                    .add("state", plan.state).add("expiredtime", plan.expiredTime).add("filelifetime", plan.fileLifetime)
                    .add("version", "1").add("scheme", plan.scheme).close("attachabledevice");
        }
        return r.end();
    }

    private String changePassword(Element rq) {
        Reply r = new Reply("changepassword");
        String userId = text(rq, "userid");
        int status = signIn(userId, text(rq, "password"));
        if (status == OK && text(rq, "newhashpwd").isEmpty()) {
            status = BAD_REQUEST;
        }
        if (status == OK) {
            state.setPasswordHash(userId, text(rq, "newhashpwd"));
        }
        return r.status(status).time();
    }

    // ---- folders and files (info relay)

    /** The user a request's token signs in, or null. */
    private String user(Element rq) {
        return drive.accountOf(text(rq, "token"));
    }

    /** The folder an id names for the user ("-22" or "": the user's root), or null. */
    private CloudDrive.Entry folderOf(String user, String id) {
        if (id.isEmpty() || id.equals(ROOT_ALIAS)) {
            drive.ensureCameraFolders(user);
            return drive.root(user);
        }
        return drive.entry(id);
    }

    /** OK, or why the user may not use the entry (as a folder when folder is true). */
    private int check(String user, CloudDrive.Entry e, Boolean folder, boolean own) {
        if (e == null) {
            return NOT_FOUND;
        }
        if (folder != null && e.folder != folder) {
            return BAD_REQUEST;
        }
        boolean allowed = own ? e.owner.equalsIgnoreCase(user) : drive.canAccess(user, e);
        return allowed ? OK : NO_PERMISSION;
    }

    private String browse(Element rq) {
        Reply r = new Reply("browse");
        String user = user(rq);
        if (user == null) {
            return r.status(AUTH_FAILED).end();
        }
        CloudDrive.Entry folder = folderOf(user, text(rq, "folderid"));
        int status = check(user, folder, true, false);
        if (status != OK) {
            return r.status(status).end();
        }
        List<CloudDrive.Entry> all = folder.children();
        boolean byTime = "1".equals(text(rq, "sortby"));
        Comparator<CloudDrive.Entry> order = byTime
                ? Comparator.comparingLong((CloudDrive.Entry e) -> e.created).thenComparingLong(e -> e.id)
                : Comparator.comparing((CloudDrive.Entry e) -> e.name.toLowerCase(Locale.ROOT)).thenComparingLong(e -> e.id);
        if ("1".equals(text(rq, "sortdirection"))) {
            order = order.reversed();
        }
        Collections.sort(all, order);
        int pageSize = number(text(rq, "pagesize"), 0);
        int pageNo = Math.max(1, number(text(rq, "pageno"), 1));
        List<CloudDrive.Entry> page = all;
        if (pageSize > 0) {
            int from = Math.min(all.size(), (pageNo - 1) * pageSize);
            page = all.subList(from, Math.min(all.size(), from + pageSize));
        }
        r.status(OK);
        for (CloudDrive.Entry e : page) {
            if (e.folder) {
                r.open("folder").add("id", String.valueOf(e.id)).add("treesize", String.valueOf(e.size()))
                        .add("isgroupaware", "0").add("rawfoldername", e.name).add("isbackup", "0")
                        .add("isorigdeleted", "0").add("ispublic", drive.shareCodeOf(e) != null ? "1" : "0")
                        .add("createdtime", String.valueOf(e.created)).add("markid", "").close("folder");
            } else {
                r.open("file").add("id", String.valueOf(e.id)).add("isgroupaware", "0").add("rawfilename", e.name)
                        .add("size", String.valueOf(e.size())).add("isbackup", "0").add("isorigdeleted", "0")
                        .add("isinfected", "0").add("ispublic", "0").add("headversion", "1")
                        .add("createdtime", String.valueOf(e.created)).add("markid", "").close("file");
            }
        }
        boolean more = pageSize > 0 && pageNo * pageSize < all.size();
        return r.add("logmessage", "").add("scrip", "").add("rawfoldername", folder.name)
                .add("parent", folder.parent == null ? "" : String.valueOf(folder.parent.id))
                .add("rootfolderid", String.valueOf(drive.root(folder.owner).id))
                .add("pageno", String.valueOf(pageNo)).add("pagesize", String.valueOf(pageSize))
                .add("totalcount", String.valueOf(all.size())).add("hasnextpage", more ? "1" : "0").end();
    }

    /**
     * The files below a folder by creation time: within durationinsecond of timestamp (negative:
     * before it), or fetchamount files after (isforwardfetch 1) or before (0) the timestamp or the
     * file rawfilename (files at the timestamp included; newest first when fetching backwards), only
     * names matching filenamefilter (a * ? pattern, else a part of the name).
     */
    private String slidingBrowse(Element rq) {
        Reply r = new Reply("slidingbrowse");
        String user = user(rq);
        if (user == null) {
            return r.status(AUTH_FAILED).end();
        }
        CloudDrive.Entry folder = folderOf(user, text(rq, "folderid"));
        int status = check(user, folder, true, false);
        if (status != OK) {
            return r.status(status).end();
        }
        List<CloudDrive.Entry> files = new ArrayList<>();
        String filter = text(rq, "filenamefilter");
        for (CloudDrive.Entry e : drive.filesBelow(folder)) {
            if (filter.isEmpty() || matches(e.name, filter)) {
                files.add(e);
            }
        }
        Collections.sort(files, Comparator.comparingLong((CloudDrive.Entry e) -> e.created).thenComparingLong(e -> e.id));

        long timestamp = number(text(rq, "timestamp"), 0L);
        String anchorName = text(rq, "rawfilename");
        int anchor = -1;
        for (int i = 0; i < files.size() && !anchorName.isEmpty(); i++) {
            if (files.get(i).name.equals(anchorName)) {
                anchor = i;
                break;
            }
        }
        long duration = number(text(rq, "durationinsecond"), 0L) * 1000;
        int amount = number(text(rq, "fetchamount"), 0);
        boolean forward = !"0".equals(text(rq, "isforwardfetch"));
        List<CloudDrive.Entry> result = new ArrayList<>();
        if (duration != 0) {
            long from = duration > 0 ? timestamp : timestamp + duration;
            long to = duration > 0 ? timestamp + duration : timestamp;
            for (CloudDrive.Entry e : files) {
                if (e.created >= from && e.created <= to) {
                    result.add(e);
                }
            }
        } else if (amount > 0) {
            List<CloudDrive.Entry> side = new ArrayList<>();
            for (int i = 0; i < files.size(); i++) {
                CloudDrive.Entry e = files.get(i);
                boolean after = anchor >= 0 ? i > anchor : e.created >= timestamp;
                boolean before = anchor >= 0 ? i < anchor : e.created <= timestamp;
                if (forward ? after : before) {
                    side.add(e);
                }
            }
            result = forward ? side.subList(0, Math.min(amount, side.size()))
                    : new ArrayList<>(side.subList(Math.max(0, side.size() - amount), side.size()));
            if (!forward) {
                // Backwards from the anchor: the nearest first, as the app pages on from the last one.
                Collections.reverse(result);
            }
        } else {
            result = files;
        }
        r.status(OK);
        for (CloudDrive.Entry e : result) {
            r.open("file").add("id", String.valueOf(e.id)).add("rawfilename", e.name)
                    .add("createdtime", String.valueOf(e.created)).add("size", String.valueOf(e.size())).close("file");
        }
        return r.end();
    }

    private String createFolder(Element rq) {
        Reply r = new Reply("create");
        String user = user(rq);
        if (user == null) {
            return r.status(AUTH_FAILED).end();
        }
        CloudDrive.Entry parent = folderOf(user, text(rq, "parent"));
        int status = check(user, parent, true, true);
        String name = text(rq, "rawfoldername");
        if (status == OK && name.isEmpty()) {
            status = BAD_REQUEST;
        }
        if (status != OK) {
            return r.status(status).end();
        }
        return r.status(OK).add("scrip", "").add("id", String.valueOf(drive.folder(parent, name).id)).end();
    }

    private String remove(Element rq, boolean folder) {
        Reply r = new Reply("remove");
        String user = user(rq);
        if (user == null) {
            return r.status(AUTH_FAILED).end();
        }
        CloudDrive.Entry e = drive.entry(text(rq, "id"));
        int status = check(user, e, folder, true);
        if (status == OK && e.parent == null) {
            status = NO_PERMISSION;
        }
        if (status == OK) {
            drive.remove(e);
        }
        return r.status(status).add("scrip", text(rq, "scrip")).end();
    }

    private String syncFolder(Element rq) {
        Reply r = new Reply("getmysyncfolder");
        String user = user(rq);
        if (user == null) {
            return r.status(AUTH_FAILED).end();
        }
        return r.status(OK).add("id", String.valueOf(drive.root(user).id)).end();
    }

    private String copy(Element rq) {
        Reply r = new Reply("copy");
        String user = user(rq);
        if (user == null) {
            return r.status(AUTH_FAILED).end();
        }
        CloudDrive.Entry file = drive.entry(text(rq, "fileid"));
        CloudDrive.Entry target = folderOf(user, text(rq, "parent"));
        int status = check(user, file, false, false);
        if (status == OK) {
            status = target == null ? NO_TARGET_FOLDER : check(user, target, true, true);
        }
        if (status != OK) {
            return r.status(status).add("failid", text(rq, "fileid")).end();
        }
        return r.status(OK).add("fileid", String.valueOf(drive.copy(file, target).id)).end();
    }

    private String rename(Element rq) {
        Reply r = new Reply("rename");
        String user = user(rq);
        if (user == null) {
            return r.status(AUTH_FAILED).end();
        }
        CloudDrive.Entry e = drive.entry(text(rq, "id"));
        int status = check(user, e, null, true);
        String name = text(rq, "rawentryname");
        if (status == OK && name.isEmpty()) {
            status = BAD_REQUEST;
        }
        if (status == OK) {
            drive.rename(e, name);
        }
        return r.status(status).add("scrip", text(rq, "scrip")).end();
    }

    /** The keyword query: entries of the user's own tree whose name holds the keyword; kind 1 folders, 2 files, else both. */
    private String sqlQuery(Element rq, String cookieToken) {
        Reply r = new Reply("sqlquery");
        String user = drive.accountOf(cookieToken);
        if (user == null) {
            return r.status(AUTH_FAILED).end();
        }
        String kind = text(rq, "kind");
        drive.ensureCameraFolders(user);
        List<CloudDrive.Entry> found = new ArrayList<>();
        for (CloudDrive.Entry e : drive.search(user, text(rq, "keyword"))) {
            if (kind.equals("1") ? e.folder : kind.equals("2") ? !e.folder : true) {
                found.add(e);
            }
        }
        r.status(OK).add("total", String.valueOf(found.size()));
        for (CloudDrive.Entry e : found) {
            r.open("entry").add("id", String.valueOf(e.id)).add("parent", String.valueOf(e.parent.id))
                    .add("rawentryname", e.name).add("kind", e.folder ? "1" : "2").add("isinfected", "0")
                    .add("time", String.valueOf(e.created)).add("ispublic", drive.shareCodeOf(e) != null ? "1" : "0")
                    .add("isorigdeleted", "0").add("marks", "").add("size", String.valueOf(e.size()))
                    .add("lastchangetime", String.valueOf(e.changed)).close("entry");
        }
        return r.end();
    }

    // ---- share codes

    /** The entry's share code with the users it is shared with; none yet is NOT_FOUND (setadvancedsharecode makes one). */
    private String getShareCode(Element rq) {
        Reply r = new Reply("getsharecode");
        String user = user(rq);
        if (user == null) {
            return r.status(AUTH_FAILED).end();
        }
        CloudDrive.Entry e = drive.entry(text(rq, "entryid"));
        int status = check(user, e, null, true);
        if (status != OK) {
            return r.status(status).end();
        }
        CloudDrive.ShareCode s = drive.shareCodeOf(e);
        if (s == null) {
            return r.status(NOT_FOUND).end();
        }
        r.status(OK).add("scrip", "").add("sharecode", s.code).add("ispasswordneeded", "0");
        for (String u : s.users) {
            r.add("shareforuserid", u);
        }
        return r.add("expiredtime", "").add("folderquota", "").end();
    }

    /** Shares the entry with the listed users that have accounts (not the owner); the others come back as invalid. */
    private String setShareCode(Element rq) {
        Reply r = new Reply("setadvancedsharecode");
        String user = user(rq);
        if (user == null) {
            return r.status(AUTH_FAILED).end();
        }
        CloudDrive.Entry e = drive.entry(text(rq, "entryid"));
        int status = check(user, e, null, true);
        if (status != OK) {
            return r.status(status).end();
        }
        List<String> invalid = new ArrayList<>();
        CloudDrive.ShareCode s = drive.shareCode(e);
        synchronized (drive) {
            s.users.clear();
            for (String u : texts(rq, "shareforuserid")) {
                String id = u.toLowerCase(Locale.ROOT);
                if (state.account(id) != null && !id.equalsIgnoreCase(e.owner)) {
                    s.users.add(id);
                } else {
                    invalid.add(u);
                }
            }
            String groupAware = text(rq, "isgroupaware");
            s.groupAware = groupAware.isEmpty() ? "0" : groupAware;
        }
        r.status(OK).add("scrip", "").add("sharecode", s.code).add("ispasswordneeded", "0")
                .add("isgroupaware", s.groupAware);
        for (String u : s.users) {
            r.add("shareforuserid", u);
        }
        r.add("expiredtime", "").add("folderquota", "");
        for (String u : invalid) {
            r.add("invaliduserid", u);
        }
        return r.end();
    }

    private String deleteShareCode(Element rq) {
        Reply r = new Reply("deletesharecode");
        String user = user(rq);
        if (user == null) {
            return r.status(AUTH_FAILED).end();
        }
        CloudDrive.Entry e = drive.entry(text(rq, "entryid"));
        int status = check(user, e, null, true);
        if (status == OK) {
            drive.deleteShareCode(e);
        }
        return r.status(status).end();
    }

    private String shareCodeInfo(Element rq) {
        Reply r = new Reply("getinfobysharecode");
        String user = user(rq);
        if (user == null) {
            return r.status(AUTH_FAILED).end();
        }
        CloudDrive.ShareCode s = drive.shareCodeByCode(text(rq, "sharecode"));
        if (s == null) {
            return r.status(NOT_FOUND).end();
        }
        if (!drive.canAccess(user, s.entry)) {
            return r.status(NO_PERMISSION).end();
        }
        return r.status(OK).add("entryid", String.valueOf(s.entry.id)).add("entrytype", s.entry.folder ? "0" : "1").end();
    }

    // ---- firmware list (GET)

    /** One line "<model>#FW<1_2_3>" for each firmware on offer; 404 while none is. */
    private void firmwareList(HttpExchange exchange) throws IOException {
        StringBuilder list = new StringBuilder();
        synchronized (state.firmware) {
            for (java.util.Map.Entry<String, String> fw : state.firmware.entrySet()) {
                list.append(fw.getKey()).append("#FW").append(fw.getValue().replace('.', '_')).append("\r\n");
            }
        }
        send(exchange, list.length() == 0 ? 404 : 200, list.toString());
    }

    // ---- web relay (GET)

    /** GET /webrelay/directdownload/<token>/?dis=..&fi=<file id>: the file's bytes. */
    private void download(HttpExchange exchange, String path) throws IOException {
        String token = path.substring("/webrelay/directdownload/".length()).split("/")[0];
        CloudDrive.Entry e = drive.entry(query(exchange, "fi"));
        sendFile(exchange, token, e, e == null ? null : e.data, e == null ? "" : e.name);
    }

    /** GET /webrelay/getvideosnapshot/<token>/<urlencoded "fi=<id>,pv=0">.jpg: the file's preview image. */
    private void preview(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.substring("/webrelay/getvideosnapshot/".length()).split("/");
        String file = parts.length > 1 ? decode(parts[1]).replaceAll("\\.jpg$", "") : "";
        String id = "";
        for (String field : file.split(",")) {
            if (field.startsWith("fi=")) {
                id = field.substring(3);
            }
        }
        CloudDrive.Entry e = drive.entry(id);
        byte[] image = null;
        if (e != null) {
            image = e.snapshot != null ? e.snapshot
                    : e.name.toLowerCase(Locale.ROOT).matches(".*\\.(jpg|jpeg|png)$") ? e.data : null;
        }
        sendFile(exchange, parts[0], e, image, "preview.jpg");
    }

    private void sendFile(HttpExchange exchange, String token, CloudDrive.Entry e, byte[] bytes, String name)
            throws IOException {
        String user = drive.accountOf(token);
        if (user == null) {
            send(exchange, 403, "");
            return;
        }
        if (e == null || e.folder || bytes == null) {
            send(exchange, 404, "");
            return;
        }
        if (!drive.canAccess(user, e)) {
            send(exchange, 403, "");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".mp4")) {
            return "video/mp4";
        }
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (n.endsWith(".png")) {
            return "image/png";
        }
        return n.endsWith(".od") ? "text/plain; charset=utf-8" : "application/octet-stream";
    }

    // ---- clip-cut jobs and the account portal

    /**
     * POST /coralfacade/submitasyncjob with X-Omni-Token: a "reuniav" job joins the first, the
     * middle (comma-separated) and the last source file into cookedfilename in cookedfolderid.
     */
    private void submitJob(HttpExchange exchange, String json) throws IOException {
        String user = drive.accountOf(exchange.getRequestHeaders().getFirst("X-Omni-Token"));
        if (user == null) {
            sendJson(exchange, 401, "{\"apireturn\":\"" + AUTH_FAILED + "\",\"apimessage\":\"unknown token\"}");
            return;
        }
        if (!"reuniav".equals(jsonValue(json, "jobtype"))) {
            sendJson(exchange, 200, "{\"apireturn\":\"" + BAD_REQUEST + "\",\"apimessage\":\"unknown jobtype\"}");
            return;
        }
        List<String> ids = new ArrayList<>();
        ids.add(jsonValue(json, "firstrawsourcefileid"));
        for (String id : jsonValue(json, "mediaterawfileids").split(",")) {
            ids.add(id.trim());
        }
        ids.add(jsonValue(json, "lastrawsourcefileid"));
        List<CloudDrive.Entry> sources = new ArrayList<>();
        for (String id : ids) {
            if (id.isEmpty()) {
                continue;
            }
            CloudDrive.Entry e = drive.entry(id);
            int status = check(user, e, false, false);
            if (status != OK) {
                sendJson(exchange, 200, "{\"apireturn\":\"" + status + "\",\"apimessage\":\"source " + id + "\"}");
                return;
            }
            sources.add(e);
        }
        CloudDrive.Entry target = drive.entry(jsonValue(json, "cookedfolderid"));
        int status = sources.isEmpty() ? BAD_REQUEST : check(user, target, true, true);
        String name = jsonValue(json, "cookedfilename");
        if (status == OK && name.isEmpty()) {
            status = BAD_REQUEST;
        }
        if (status != OK) {
            sendJson(exchange, 200, "{\"apireturn\":\"" + status + "\",\"apimessage\":\"target folder\"}");
            return;
        }
        java.io.ByteArrayOutputStream joined = new java.io.ByteArrayOutputStream();
        for (CloudDrive.Entry e : sources) {
            joined.write(e.data);
        }
        drive.putFile(target, name, sources.get(0).created, joined.toByteArray(), sources.get(0).snapshot);
        sendJson(exchange, 200, "{\"apireturn\":\"0\",\"jobid\":{\"id\":\"" + drive.newJobId() + "\"},\"apimessage\":\"OK\"}");
    }

    /** POST /aaa/exchange uid=..&pwd=..: a portal token for a right account and password, else 401. */
    private void portalExchange(HttpExchange exchange, String form) throws IOException {
        String uid = "";
        String pwd = "";
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = decode(pair.substring(eq + 1));
                if (pair.startsWith("uid=")) {
                    uid = value;
                } else if (pair.startsWith("pwd=")) {
                    pwd = value;
                }
            }
        }
        if (!state.checkPassword(uid, pwd)) {
            send(exchange, 401, "");
            return;
        }
        byte[] bytes = CloudState.newToken().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ---- helpers

    private static void sendJson(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The string value of a key anywhere in a JSON document (the job's values are all strings), or "". */
    static String jsonValue(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\") : "";
    }

    /** The texts of every child element of that name. */
    static List<String> texts(Element parent, String tag) {
        List<String> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equalsIgnoreCase(tag)) {
                list.add(n.getTextContent().trim());
            }
        }
        return list;
    }

    /** The token the cookie carries ("token=..."), or null. */
    static String cookieToken(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                if (part.trim().startsWith("token=")) {
                    return part.trim().substring("token=".length());
                }
            }
        }
        return null;
    }

    static String query(HttpExchange exchange, String name) {
        String q = exchange.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return decode(pair.substring(name.length() + 1));
                }
            }
        }
        return "";
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** A * ? pattern (any case), or, without wildcards, a part of the name. */
    static boolean matches(String name, String pattern) {
        String n = name.toLowerCase(Locale.ROOT);
        String p = pattern.toLowerCase(Locale.ROOT);
        if (!p.contains("*") && !p.contains("?")) {
            return n.contains(p);
        }
        StringBuilder regex = new StringBuilder();
        for (char c : p.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return n.matches(regex.toString());
    }

    static int number(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static long number(String s, long fallback) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
