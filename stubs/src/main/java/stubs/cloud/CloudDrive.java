// Stand-in for the vendor's cloud-storage data, kept in memory: per account a folder tree (the
// account's root, its "AiCAM" camera folders, favourites) with files (bytes and an optional
// preview image), sign-in tokens, share codes, the account's package and each camera's plan.
package stubs.cloud;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudDrive {

    /** A file or a folder. */
    public static class Entry {
        public final long id;
        public final boolean folder;
        public final String owner;
        public final long created;
        public volatile String name;
        public volatile long changed;
        public volatile Entry parent;
        /** A file's content and its preview image (null: none). */
        public volatile byte[] data = new byte[0];
        public volatile byte[] snapshot;
        final List<Entry> children = new ArrayList<>();

        Entry(long id, boolean folder, String owner, String name, long created) {
            this.id = id;
            this.folder = folder;
            this.owner = owner;
            this.name = name;
            this.created = created;
            this.changed = created;
        }

        /** The children in the order they were added. */
        public synchronized List<Entry> children() {
            return new ArrayList<>(children);
        }

        /** A child of that name, or null. */
        public synchronized Entry child(String childName) {
            for (Entry e : children) {
                if (e.name.equals(childName)) {
                    return e;
                }
            }
            return null;
        }

        public long size() {
            if (!folder) {
                return data.length;
            }
            long total = 0;
            for (Entry e : children()) {
                total += e.size();
            }
            return total;
        }
    }

    /** A share code: the entry it opens and the users it is shared with. */
    public static class ShareCode {
        public final String code;
        public final Entry entry;
        public final Set<String> users = new LinkedHashSet<>();
        public volatile String groupAware = "0";

        ShareCode(String code, Entry entry) {
            this.code = code;
            this.entry = entry;
        }
    }

    /** A camera's storage plan, as browseattachabledevice lists it. */
    public static class Plan {
        /** How long files are kept, in hours. */
        public volatile String fileLifetime = "720";
        public volatile String expiredTime;
        /** "1": a lifetime plan. */
        public volatile String state = "0";
        /** "1": the second folder layout (AiCAM/V2/AiCAM_<mac>/{alarm,record}). */
        public volatile String scheme;
    }

    /** An account's storage package, as the token reply gives it. */
    public static class Package {
        public volatile String id = "1";
        public volatile String display = "Free 5GB";
        public volatile String capacity = String.valueOf(5L * 1024 * 1024 * 1024);
        public volatile String expire;
    }

    public static final String ROOT_NAME = "MySyncFolder";
    public static final String CAMERA_FOLDER = "AiCAM";
    public static final String V2_FOLDER = "V2";

    private final CloudState state;
    private final Map<Long, Entry> entries = new HashMap<>();
    private final Map<String, Entry> roots = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, ShareCode> shareCodes = new HashMap<>();
    private final Map<String, Plan> plans = new HashMap<>();
    private final Map<String, Package> packages = new HashMap<>();
    private long nextId = 100001;
    private long nextJob = 1;

    public CloudDrive(CloudState state) {
        this.state = state;
    }

    /** Drops every folder, file, token, share code, plan and package, and the info relays set. */
    public synchronized void clear() {
        entries.clear();
        roots.clear();
        tokens.clear();
        shareCodes.clear();
        plans.clear();
        packages.clear();
        infoRelays.clear();
    }

    // ---- folders and files

    /** The account's own root folder (created on first use). */
    public synchronized Entry root(String account) {
        String key = account.trim().toLowerCase(Locale.ROOT);
        Entry root = roots.get(key);
        if (root == null) {
            root = newEntry(true, key, ROOT_NAME, System.currentTimeMillis(), null);
            roots.put(key, root);
        }
        return root;
    }

    public synchronized Entry entry(long id) {
        return entries.get(id);
    }

    /** The entry of an id as the app sends it, or null (unknown, or not a number). */
    public synchronized Entry entry(String id) {
        try {
            return entries.get(Long.parseLong(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The folder of that name in parent, created if missing. */
    public synchronized Entry folder(Entry parent, String name) {
        return folder(parent, name, System.currentTimeMillis());
    }

    /** The folder of that name in parent, created at that time (ms) if missing. */
    public synchronized Entry folder(Entry parent, String name, long created) {
        Entry e = parent.child(name);
        if (e == null || !e.folder) {
            e = newEntry(true, parent.owner, name, created, parent);
        }
        return e;
    }

    /** Puts a file into a folder. */
    public synchronized Entry putFile(Entry folder, String name, long created, byte[] data, byte[] snapshot) {
        Entry e = newEntry(false, folder.owner, name, created, folder);
        e.data = data == null ? new byte[0] : data;
        e.snapshot = snapshot;
        return e;
    }

    /** A copy of a file, owned by the target folder's owner. */
    public synchronized Entry copy(Entry file, Entry folder) {
        return putFile(folder, file.name, file.created, file.data, file.snapshot);
    }

    /** Removes an entry with everything below it, and the share codes of what it removes. */
    public synchronized void remove(Entry e) {
        for (Entry child : e.children()) {
            remove(child);
        }
        if (e.parent != null) {
            synchronized (e.parent) {
                e.parent.children.remove(e);
            }
            e.parent.changed = System.currentTimeMillis();
        }
        entries.remove(e.id);
        shareCodes.values().removeIf(s -> s.entry == e);
    }

    public synchronized void rename(Entry e, String name) {
        e.name = name;
        e.changed = System.currentTimeMillis();
    }

    /** The files in a folder and all folders below it. */
    public synchronized List<Entry> filesBelow(Entry folder) {
        List<Entry> list = new ArrayList<>();
        for (Entry e : folder.children()) {
            if (e.folder) {
                list.addAll(filesBelow(e));
            } else {
                list.add(e);
            }
        }
        return list;
    }

    /** Every entry below the account's root whose name holds the keyword (any case). */
    public synchronized List<Entry> search(String account, String keyword) {
        List<Entry> list = new ArrayList<>();
        collect(root(account), keyword.toLowerCase(Locale.ROOT), list);
        return list;
    }

    private void collect(Entry folder, String keyword, List<Entry> list) {
        for (Entry e : folder.children()) {
            if (e.name.toLowerCase(Locale.ROOT).contains(keyword)) {
                list.add(e);
            }
            if (e.folder) {
                collect(e, keyword, list);
            }
        }
    }

    /** True when the account owns the entry, or the entry lies in what a share code shares with it. */
    public synchronized boolean canAccess(String account, Entry e) {
        if (e.owner.equalsIgnoreCase(account)) {
            return true;
        }
        for (Entry x = e; x != null; x = x.parent) {
            ShareCode s = shareCodeOf(x);
            if (s != null && s.users.contains(account.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private Entry newEntry(boolean folder, String owner, String name, long created, Entry parent) {
        Entry e = new Entry(nextId++, folder, owner, name, created);
        entries.put(e.id, e);
        if (parent != null) {
            e.parent = parent;
            synchronized (parent) {
                parent.children.add(e);
            }
            parent.changed = System.currentTimeMillis();
        }
        return e;
    }

    // ---- cameras

    /**
     * The folder key the app gives a camera: "AiCAM_" and the MAC address of its devicenat (the
     * last 6 digits for the first generation).
     */
    public static String cameraKey(CloudState.Camera camera) {
        Matcher m = Pattern.compile("\"macaddr\"\\s*:\\s*\"([^\"]*)\"").matcher(camera.nat == null ? "" : camera.nat);
        String mac = (m.find() ? m.group(1) : camera.mac()).replace(":", "").toUpperCase(Locale.ROOT);
        return "AiCAM_" + (secondGeneration(camera) ? mac : mac.substring(mac.length() - 6));
    }

    /** A camera with a device description is of the second generation ("AiCam_2"). */
    public static boolean secondGeneration(CloudState.Camera camera) {
        return camera.desc != null && !camera.desc.trim().isEmpty() && !camera.desc.trim().equals("empty");
    }

    /**
     * A camera's folder of one kind, "alert" or "video" (named "alarm" and "record" in the second
     * layout), created with the camera's folders if missing.
     */
    public synchronized Entry cameraFolder(CloudState.Camera camera, String kind) {
        Entry cam = cameraFolder(camera);
        boolean v2 = "1".equals(plan(camera).scheme);
        Entry alert = folder(cam, v2 ? "alarm" : "alert");
        Entry video = folder(cam, v2 ? "record" : "video");
        return kind.equals("video") || kind.equals("record") ? video : alert;
    }

    /** The camera's own folder: AiCAM/AiCAM_<mac>, or AiCAM/V2/AiCAM_<mac> in the second layout. */
    public synchronized Entry cameraFolder(CloudState.Camera camera) {
        Entry parent = folder(root(camera.owner), CAMERA_FOLDER);
        if ("1".equals(plan(camera).scheme)) {
            parent = folder(parent, V2_FOLDER);
        }
        return folder(parent, cameraKey(camera));
    }

    /** Makes sure each camera the account owns has its folders. */
    public synchronized void ensureCameraFolders(String account) {
        for (CloudState.Camera c : state.camerasOf(account)) {
            cameraFolder(c, "alert");
        }
    }

    /**
     * For tests and the start: a recording of the camera, in its "alert" or "video" folder, in the
     * folder of its two-hour slot (yyyyMMddHH, even hours, UTC); the second layout keeps alarms in
     * day folders (yyyyMMdd in the camera's time zone, the "tz" of its description).
     */
    public synchronized Entry addRecording(String deviceId, String kind, long time, String rawFileName,
                                           byte[] data, byte[] snapshot) {
        CloudState.Camera camera = state.camera(deviceId);
        if (camera == null) {
            throw new IllegalArgumentException("no camera " + deviceId);
        }
        boolean days = "1".equals(plan(camera).scheme) && !(kind.equals("video") || kind.equals("record"));
        Matcher tz = Pattern.compile("\"tz\"\\s*:\\s*\"([^\"]*)\"").matcher(camera.desc == null ? "" : camera.desc);
        SimpleDateFormat f = new SimpleDateFormat(days ? "yyyyMMdd" : "yyyyMMddHH", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone(days ? "GMT" + (tz.find() ? tz.group(1) : "") : "UTC"));
        long slot = time - time % (2 * 3600 * 1000L);
        String hour = f.format(new Date(days ? time : slot));
        if (days) {
            try {
                slot = f.parse(hour).getTime();
            } catch (java.text.ParseException e) {
                throw new IllegalStateException(e);
            }
        }
        return putFile(folder(cameraFolder(camera, kind), hour, slot), rawFileName, time, data, snapshot);
    }

    /** The camera's plan (a one-year plan keeping files 30 days, until set otherwise). */
    public synchronized Plan plan(CloudState.Camera camera) {
        Plan p = plans.get(camera.deviceId);
        if (p == null) {
            p = new Plan();
            p.expiredTime = isoTime(System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
            p.scheme = secondGeneration(camera) ? "1" : "0";
            plans.put(camera.deviceId, p);
        }
        return p;
    }

    public synchronized Package storagePackage(String account) {
        String key = account.trim().toLowerCase(Locale.ROOT);
        Package p = packages.get(key);
        if (p == null) {
            p = new Package();
            p.expire = isoTime(System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
            packages.put(key, p);
        }
        return p;
    }

    // ---- tokens

    /**
     * The info relays the token reply hands out, the first one in use, the others to fall back
     * on (hosts, "host:port"); empty: only the host the request came to.
     */
    public final List<String> infoRelays = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The info relays to hand out to a request that came to host. */
    public List<String> relaysFor(String host) {
        List<String> list = new ArrayList<>(infoRelays);
        return list.isEmpty() ? java.util.Collections.singletonList(host) : list;
    }

    /** Ends every sign-in: each token handed out so far is refused from now on. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    /** Signs an account in: a new token. */
    public synchronized String newToken(String account) {
        String token = CloudState.newToken();
        tokens.put(token, account.trim().toLowerCase(Locale.ROOT));
        return token;
    }

    /** The account a token belongs to, or null. */
    public synchronized String accountOf(String token) {
        return token == null ? null : tokens.get(token.trim());
    }

    // ---- share codes

    public synchronized ShareCode shareCodeOf(Entry e) {
        for (ShareCode s : shareCodes.values()) {
            if (s.entry == e) {
                return s;
            }
        }
        return null;
    }

    /** The entry's share code, made if it has none. */
    public synchronized ShareCode shareCode(Entry e) {
        ShareCode s = shareCodeOf(e);
        if (s == null) {
            String code;
            do {
                code = CloudState.newToken().substring(0, 10).toUpperCase(Locale.ROOT);
            } while (shareCodes.containsKey(code));
            s = new ShareCode(code, e);
            shareCodes.put(code, s);
        }
        return s;
    }

    public synchronized ShareCode shareCodeByCode(String code) {
        return code == null ? null : shareCodes.get(code.trim());
    }

    /** Deletes the entry's share code; false when it had none. */
    public synchronized boolean deleteShareCode(Entry e) {
        ShareCode s = shareCodeOf(e);
        if (s == null) {
            return false;
        }
        shareCodes.remove(s.code);
        return true;
    }

    // ---- jobs

    public synchronized long newJobId() {
        return nextJob++;
    }

    /** The time as the plans carry it (UTC, yyyy-MM-ddTHH:mm:ss). */
    public static String isoTime(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }
}
