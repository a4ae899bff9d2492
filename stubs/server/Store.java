package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * What the cloud server's stand-in holds, in memory: the accounts with their profile, media items
 * (and their bytes), folders, trash and changes, and the open sessions. Every answer of the
 * stand-in is read from here. An area that needs its own state per account keeps it in an object
 * of its own class (Account.area).
 */
public final class Store {

    /** The account that the stand-in holds from its start. */
    public static final String USER = "demo";
    public static final String PASSWORD = "demo1234";
    /** The features of the plans, by the names that the app knows them (UserFeature). */
    public static final String[] FEATURES = {"phonebackup", "editpicture", "facerecognition", "tagging", "montages",
            "versioning", "msoffice", "pdfviewer", "desktop", "securelinks"};

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Validation keys and OAuth2 access tokens of the open sessions, and the mobile-connect codes. */
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final Map<String, Account> codes = new ConcurrentHashMap<>();
    private long lastId = 1000;
    private long lastTime;

    public Store() {
        createAccount(USER, PASSWORD, "demo@localhost");
    }

    /**
     * The store of the stand-in as the README starts it (CloudServer.main): besides the account,
     * the server's own picture of the day (a plain placeholder that it draws: one sun on a sky)
     * and a feature hint, the blog's, from the day before its start to a week after. A new Store()
     * holds neither, for the tests that fill their own.
     */
    public static Store seeded() {
        Store store = new Store();
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x6fa8dc));
        graphics.fillRect(0, 0, 640, 480);
        graphics.setColor(new Color(0xffd966));
        graphics.fillOval(220, 140, 200, 200);
        graphics.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", jpeg);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Item picture = new Item(store.newId(), "picture");
        picture.name = "picture-of-the-day.jpg";
        picture.contentType = "image/jpeg";
        picture.bytes = jpeg.toByteArray();
        picture.size = picture.bytes.length;
        picture.creationDate = picture.modificationDate = picture.uploadDate = store.now();
        picture.uploaded = true;
        picture.etag = Long.toHexString(picture.id) + "-" + picture.uploadDate;
        store.picturesOfTheDay.add(picture);
        store.featureHints.add(new FeatureHint("blog", java.time.LocalDate.now().minusDays(1), java.time.LocalDate.now().plusDays(7)));
        return store;
    }

    /** A new id, unique in the store. */
    public synchronized long newId() {
        return ++lastId;
    }

    /** The time of a change: the clock, but always later than the one before. */
    public synchronized long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    public Account createAccount(String user, String password, String email) {
        Account account = new Account(user, password, email, now());
        Folder root = new Folder(newId(), "root", 0, now());
        account.folders.put(root.id, root);
        account.rootFolderId = root.id;
        if (accounts.putIfAbsent(user, account) != null) {
            throw new IllegalArgumentException("account " + user + " exists");
        }
        return account;
    }

    public Account account(String user) {
        return accounts.get(user);
    }

    /** The account of the given name and password, or null. */
    public Account authenticate(String user, String password) {
        Account account = accounts.get(user);
        return account != null && account.password.equals(password) ? account : null;
    }

    /** Opens a session of the account: its validation key (or access token). */
    public String openSession(Account account) {
        String key = UUID.randomUUID().toString();
        sessions.put(key, account);
        return key;
    }

    public Account session(String key) {
        return key == null ? null : sessions.get(key);
    }

    public void closeSession(String key) {
        sessions.remove(key);
    }

    /**
     * Puts an item with its bytes into the account, as a finished upload leaves it (the items
     * that a user uploaded earlier).
     */
    public Item addItem(Account account, String name, String contentType, byte[] bytes, long creationDate) {
        String type = contentType.startsWith("image/") ? "picture" : contentType.startsWith("video/") ? "video"
                : contentType.startsWith("audio/") ? "audio" : "file";
        Item item = new Item(newId(), type);
        item.name = name;
        item.contentType = contentType;
        item.size = bytes.length;
        item.creationDate = creationDate;
        item.modificationDate = creationDate;
        item.folderId = account.rootFolderId;
        account.items.put(item.id, item);
        received(account, item, bytes);
        return item;
    }

    /** Keeps the bytes of the item, all of them now: it is listed from here on. */
    public void received(Account account, Item item, byte[] bytes) {
        boolean first = !item.uploaded;
        item.bytes = bytes;
        item.uploaded = true;
        item.uploadDate = now();
        item.etag = Long.toHexString(java.util.Arrays.hashCode(bytes) & 0xffffffffL) + "-" + item.uploadDate;
        account.changed(item.mediaType, item.id, first ? 'N' : 'U');
    }

    /** The server's own pictures, one of which is the picture of the day. */
    public final List<Item> picturesOfTheDay = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Today's picture, or null when the server holds none. */
    public Item pictureOfTheDay() {
        return picturesOfTheDay.isEmpty() ? null
                : picturesOfTheDay.get((int) (java.time.LocalDate.now().toEpochDay() % picturesOfTheDay.size()));
    }

    /** The features that the server hints at in the apps (the remote feature hint). */
    public final List<FeatureHint> featureHints = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** A feature hinted at, by the name that the app knows it ("blog", "family" ...), from its first to its last day. */
    public static final class FeatureHint {
        public final String name;
        public final java.time.LocalDate from;
        public final java.time.LocalDate to;

        public FeatureHint(String name, java.time.LocalDate from, java.time.LocalDate to) {
            this.name = name;
            this.from = from;
            this.to = to;
        }
    }

    private final Map<Class<?>, Object> areas = new ConcurrentHashMap<>();

    /** The state that an area keeps for the whole server (what accounts share), of the area's own class, made on first use. */
    public <T> T area(Class<T> type) {
        return area(areas, type);
    }

    private static <T> T area(Map<Class<?>, Object> areas, Class<T> type) {
        return type.cast(areas.computeIfAbsent(type, t -> {
            try {
                return t.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }));
    }

    /** A one-time code that a later validation turns into a session of the account. */
    public String newCode(Account account) {
        String code = UUID.randomUUID().toString();
        codes.put(code, account);
        return code;
    }

    public Account redeemCode(String code) {
        return code == null ? null : codes.remove(code);
    }

    /** One user's account and everything the server keeps for it. */
    public final class Account {
        public final String user;
        public final String password;
        public final long created;
        public String firstName = "";
        public String lastName = "";
        public String email;
        public String emailStatus = "not yet validated";
        public String emailToken;
        public boolean termsAccepted;
        public byte[] photo;
        public final Map<String, String> properties = new ConcurrentHashMap<>();
        /** The features of the account's plan and their status (active, activatable ...). */
        public final Map<String, String> features = new java.util.LinkedHashMap<>();
        public final List<String> roles = new java.util.concurrent.CopyOnWriteArrayList<>();
        /** The phones of the profile by device id, as the app reads them (UserPhone). */
        public final Map<Long, JsonObject> devices = new ConcurrentHashMap<>();
        /** Push tokens by the app's device id. */
        public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
        public final Map<Long, Item> items = new ConcurrentHashMap<>();
        public final Map<Long, Folder> folders = new ConcurrentHashMap<>();
        public long rootFolderId;
        public long quota = 5L * 1024 * 1024 * 1024;
        private final List<Change> changes = new ArrayList<>();
        private final Map<Class<?>, Object> areas = new ConcurrentHashMap<>();

        Account(String user, String password, String email, long created) {
            this.user = user;
            this.password = password;
            this.email = email;
            this.created = created;
            for (String feature : FEATURES) {
                features.put(feature, feature.equals("phonebackup") || feature.equals("editpicture") ? "active" : "activatable");
            }
        }

        /** Notes that the thing of the given type ("picture", "folder" ...) and id was added ('N'), changed ('U') or deleted ('D'). */
        public synchronized void changed(String type, long id, char kind) {
            changes.add(new Change(now(), type, id, kind));
        }

        /**
         * The changes of the given type after the given time: the ids added, changed and deleted,
         * each id under its last change, as the lists N, U and D.
         */
        public synchronized JsonObject changesSince(long from, String type) {
            Map<Long, Character> last = new java.util.LinkedHashMap<>();
            for (Change change : changes) {
                if (change.time > from && change.type.equals(type)) {
                    // An item added since then is new to the caller, whatever changed after.
                    char kind = change.kind == 'U' && last.get(change.id) != null && last.get(change.id) == 'N' ? 'N' : change.kind;
                    last.put(change.id, kind);
                }
            }
            JsonObject lists = new JsonObject();
            for (Map.Entry<Long, Character> entry : last.entrySet()) {
                String key = String.valueOf(entry.getValue());
                if (!lists.has(key)) lists.add(key, new JsonArray());
                lists.getAsJsonArray(key).add(entry.getKey());
            }
            return lists;
        }

        /** The items in the trash (softdeleted) or out of it. */
        public List<Item> items(boolean trashed) {
            List<Item> list = new ArrayList<>();
            for (Item item : items.values()) {
                if (item.trashed == trashed && item.uploaded) list.add(item);
            }
            list.sort((a, b) -> Long.compare(b.creationDate, a.creationDate));
            return list;
        }

        /** Bytes held: the items in and out of the trash. */
        public long used(boolean trashed) {
            long used = 0;
            for (Item item : items(trashed)) used += item.size;
            return used;
        }

        /** The state that an area keeps for this account, of the area's own class, made on first use. */
        public <T> T area(Class<T> type) {
            return Store.area(areas, type);
        }
    }

    /** A picture, video, audio or file of an account, and its bytes once uploaded. */
    public static final class Item {
        public final long id;
        public String name;
        /** picture, video, audio or file */
        public final String mediaType;
        public String contentType;
        public long size;
        public long creationDate;
        public long modificationDate;
        public long uploadDate;
        public long folderId;
        public boolean favorite;
        public boolean trashed;
        public JsonArray clientProperties = new JsonArray();
        /** The bytes received so far; the item is listed once all have come. */
        public byte[] bytes = new byte[0];
        public boolean uploaded;
        public String etag;

        public Item(long id, String mediaType) {
            this.id = id;
            this.mediaType = mediaType;
        }
    }

    /** A folder of an account's items; the root has no parent (0). */
    public static final class Folder {
        public final long id;
        public String name;
        public long parentId;
        public final long created;
        public long modified;
        public boolean trashed;

        public Folder(long id, String name, long parentId, long created) {
            this.id = id;
            this.name = name;
            this.parentId = parentId;
            this.created = created;
            this.modified = created;
        }
    }

    private static final class Change {
        final long time;
        final String type;
        final long id;
        final char kind;

        Change(long time, String type, long id, char kind) {
            this.time = time;
            this.type = type;
            this.id = id;
            this.kind = kind;
        }
    }
}
