// Stand-in for the vendor cloud's account and device store: the in-memory state behind the
// device-management ("/aae/") service and the cloud-storage service of the cloud stand-in.
package stubs.cloud;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class CloudState {

    /** A cloud account. The id is kept lower-cased, as the app sends it. */
    public static class Account {
        public final String id;
        public volatile String password;
        /** md5 hex of the lower-cased password when only that is known (a cloud password change), else null. */
        public volatile String passwordHash;
        /** Customer id the DM login hands out (cusid). */
        public final String cusId;
        public volatile String nickname = "";
        public volatile String firstName = "";
        public volatile String lastName = "";

        Account(String id, String password, String cusId) {
            this.id = id;
            this.password = password;
            this.cusId = cusId;
        }

        /** md5 hex of the lower-cased password: the hashed form the app sends to the cloud. */
        public String passwordMd5() {
            return passwordHash != null ? passwordHash : md5Hex(password.toLowerCase(Locale.ROOT));
        }
    }

    /** A camera bound to an account, with the profile fields listprofile returns. */
    public static class Camera {
        public final String deviceId;
        public volatile String owner;
        public volatile String name;
        /** "2" means online to the app. */
        public volatile String status = "2";
        /** The app keeps only 1002 and 39747443. */
        public volatile String service = "1002";
        /** JSON object: privateip, macaddr, fwver. */
        public volatile String nat = "";
        /** JSON object: apilevel, tz; "" makes the app take it as the first generation. */
        public volatile String desc = "";
        public volatile String ip = "127.0.0.1";
        public volatile String pairedShareCode = "";
        /** Users this camera is shared with: user id -> paired share code. */
        public final Map<String, String> boundUsers = new LinkedHashMap<>();

        Camera(String deviceId, String owner, String name) {
            this.deviceId = deviceId;
            this.owner = owner;
            this.name = name;
        }

        /** The MAC address in devicenat. */
        public String mac() {
            return md5Hex(deviceId).substring(0, 12).toUpperCase(Locale.ROOT);
        }
    }

    /** A signed-in phone (DM login): its device id and tickets. */
    public static class Session {
        public final String account;
        public final String cusId;
        public final String deviceId;
        public final String deviceTicket;
        public final String userTicket;
        public final long expireTime;
        public final String deviceMd5Mac;
        public final String deviceName;

        Session(Account a, String deviceId, String deviceMd5Mac, String deviceName, long expireTime) {
            this.account = a.id;
            this.cusId = a.cusId;
            this.deviceId = deviceId;
            this.deviceMd5Mac = deviceMd5Mac;
            this.deviceName = deviceName;
            this.deviceTicket = newToken();
            this.userTicket = newToken();
            this.expireTime = expireTime;
        }

        public boolean expired() {
            return System.currentTimeMillis() > expireTime;
        }
    }

    private static CloudState instance;

    /** The state the running stand-in serves. */
    public static synchronized CloudState get() {
        if (instance == null) {
            instance = new CloudState();
        }
        return instance;
    }

    /** Drops every account, camera and session, and the cloud-storage data, of the running stand-in (for tests). */
    public static void reset() {
        get().clear();
        get().drive.clear();
    }

    private synchronized void clear() {
        accounts.clear();
        cameras.clear();
        sessions.clear();
        phoneIds.clear();
        pushTokens.clear();
        offlineNotifications.clear();
        firmware.clear();
        serviceArea = null;
    }

    private static final SecureRandom random = new SecureRandom();

    /** Host the service area lookup hands out; null: the host the request came to. */
    public volatile String serviceArea;
    /** Relay (SIP), STUN and TURN servers handed out at DM login. */
    public final List<String> relayInfos = new ArrayList<>();
    public final List<String> stunInfos = new ArrayList<>();
    public final List<String> turnInfos = new ArrayList<>();
    /** How long a device ticket lasts. */
    public volatile long ticketLifetimeMillis = 24L * 3600 * 1000;
    /** Firmware on offer, model ("AiCam", "AiCamNight") -> version ("1.2.3"): the firmware list's lines. */
    public final Map<String, String> firmware = java.util.Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** The cloud-storage data: folders and files, tokens, share codes, plans. */
    public final CloudDrive drive = new CloudDrive(this);

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Camera> cameras = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** (account + "|" + md5 mac) -> the device id given to that phone. */
    private final Map<String, String> phoneIds = new HashMap<>();
    /** device id -> push token. */
    private final Map<String, String> pushTokens = new HashMap<>();
    private final Set<String> offlineNotifications = new HashSet<>();
    private int nextCusId = 1000;
    private int nextPhoneId = 1;

    public CloudState() {
        relayInfos.add("127.0.0.1:5060");
        stunInfos.add("127.0.0.1:3478");
        turnInfos.add("127.0.0.1:3478");
    }

    // ---- accounts

    /** Registers a new account; null when the id is taken. */
    public synchronized Account register(String id, String password) {
        String key = id.trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty() || accounts.containsKey(key)) {
            return null;
        }
        Account a = new Account(key, password, String.valueOf(nextCusId++));
        accounts.put(key, a);
        return a;
    }

    /** For tests and the start: creates the account, or sets the password of an existing one. */
    public synchronized Account putAccount(String id, String password) {
        Account a = account(id);
        if (a == null) {
            return register(id, password);
        }
        a.password = password;
        a.passwordHash = null;
        return a;
    }

    /** A cloud password change: the account keeps only the new password's hash (md5 hex of the lower-cased text). */
    public synchronized void setPasswordHash(String id, String md5OfLowerCase) {
        Account a = account(id);
        if (a != null) {
            a.passwordHash = md5OfLowerCase.trim().toLowerCase(Locale.ROOT);
        }
    }

    public synchronized Account account(String id) {
        return id == null ? null : accounts.get(id.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * True when the account exists and the given password matches it: as typed, or as the md5
     * hex of the password or of its lower-cased form.
     */
    public synchronized boolean checkPassword(String id, String given) {
        Account a = account(id);
        if (a == null || given == null) {
            return false;
        }
        if (a.passwordHash != null) {
            return given.equalsIgnoreCase(a.passwordHash) || a.passwordHash.equals(md5Hex(given.toLowerCase(Locale.ROOT)));
        }
        return given.equals(a.password)
                || given.equalsIgnoreCase(md5Hex(a.password))
                || given.equalsIgnoreCase(a.passwordMd5());
    }

    // ---- cameras

    /** For tests and the start: binds a camera to an account (moving it if bound elsewhere). */
    public synchronized Camera addCamera(String account, String deviceId, String name) {
        Camera c = cameras.get(deviceId);
        if (c == null) {
            c = new Camera(deviceId, account.trim().toLowerCase(Locale.ROOT), name);
            c.nat = "{\"privateip\":\"127.0.0.1\",\"macaddr\":\"" + c.mac() + "\",\"fwver\":\"1.0.0\"}";
            cameras.put(deviceId, c);
        } else {
            c.owner = account.trim().toLowerCase(Locale.ROOT);
            c.name = name;
        }
        return c;
    }

    public synchronized Camera camera(String deviceId) {
        return cameras.get(deviceId);
    }

    /** The cameras an account owns. */
    public synchronized List<Camera> camerasOf(String account) {
        List<Camera> list = new ArrayList<>();
        for (Camera c : cameras.values()) {
            if (c.owner.equalsIgnoreCase(account)) {
                list.add(c);
            }
        }
        return list;
    }

    /** The cameras shared with an account (it is among their bound users). */
    public synchronized List<Camera> sharedWith(String account) {
        List<Camera> list = new ArrayList<>();
        for (Camera c : cameras.values()) {
            if (!c.owner.equalsIgnoreCase(account) && c.boundUsers.containsKey(account.toLowerCase(Locale.ROOT))) {
                list.add(c);
            }
        }
        return list;
    }

    /** Replaces the users a camera is shared with (user id -> paired share code). */
    public synchronized void setBoundUsers(String deviceId, Map<String, String> users) {
        Camera c = cameras.get(deviceId);
        if (c != null) {
            c.boundUsers.clear();
            for (Map.Entry<String, String> e : users.entrySet()) {
                c.boundUsers.put(e.getKey().trim().toLowerCase(Locale.ROOT), e.getValue());
            }
        }
    }

    public synchronized List<String> boundUsers(String deviceId) {
        Camera c = cameras.get(deviceId);
        return c == null ? new ArrayList<String>() : new ArrayList<>(c.boundUsers.keySet());
    }

    /** Unbinds a camera from its account; false when there is no such camera. */
    public synchronized boolean removeCamera(String deviceId) {
        offlineNotifications.remove(deviceId);
        return cameras.remove(deviceId) != null;
    }

    // ---- sessions (DM login)

    /**
     * Signs a phone in (the password is checked by the caller): the phone keeps its device id
     * across logins, and gets new tickets each time.
     */
    public synchronized Session login(String account, String deviceMd5Mac, String deviceName) {
        Account a = account(account);
        if (a == null) {
            return null;
        }
        String key = a.id + "|" + deviceMd5Mac;
        String deviceId = phoneIds.get(key);
        if (deviceId == null) {
            deviceId = String.format(Locale.ROOT, "P%09d", nextPhoneId++);
            phoneIds.put(key, deviceId);
        }
        // One session per phone: a new login drops the phone's old tickets.
        for (Session s : new ArrayList<>(sessions.values())) {
            if (s.deviceId.equals(deviceId)) {
                sessions.remove(s.deviceTicket);
            }
        }
        Session s = new Session(a, deviceId, deviceMd5Mac, deviceName,
                System.currentTimeMillis() + ticketLifetimeMillis);
        sessions.put(s.deviceTicket, s);
        return s;
    }

    /** The live session holding this device ticket, or null (unknown or expired). */
    public synchronized Session session(String deviceTicket) {
        Session s = deviceTicket == null ? null : sessions.get(deviceTicket);
        if (s != null && s.expired()) {
            sessions.remove(deviceTicket);
            return null;
        }
        return s;
    }

    /** Ends a session; false when the ticket was not live. */
    public synchronized boolean logout(String deviceTicket) {
        return sessions.remove(deviceTicket) != null;
    }

    // ---- push tokens and offline notifications

    /** Sets the push token of a phone's device id; "" removes it. */
    public synchronized void setPushToken(String deviceId, String token) {
        if (token == null || token.isEmpty()) {
            pushTokens.remove(deviceId);
        } else {
            pushTokens.put(deviceId, token);
        }
    }

    /** The push token of a phone's device id, or null. */
    public synchronized String pushToken(String deviceId) {
        return pushTokens.get(deviceId);
    }

    public synchronized void setOfflineNotification(String deviceId, boolean on) {
        if (on) {
            offlineNotifications.add(deviceId);
        } else {
            offlineNotifications.remove(deviceId);
        }
    }

    public synchronized boolean offlineNotification(String deviceId) {
        return offlineNotifications.contains(deviceId);
    }

    // ---- helpers

    /** A fresh random token (32 hex digits). */
    public static String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    /** md5 hex (lower case) of a string's UTF-8 bytes. */
    public static String md5Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server time as the replies carry it (UTC, yyyy-MM-dd HH:mm:ss). */
    public static String time(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    public static String now() {
        return time(System.currentTimeMillis());
    }
}
