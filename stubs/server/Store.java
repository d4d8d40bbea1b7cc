// Stand-in server for the app's backend, sign-in, Qiniu storage and image hosts (written from the app's calls): data and rules.
package server;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

/** All state lives in memory; every member is synchronized on this class. */
final class Store {

    /** A refusal that goes out as this HTTP code with {"error": message}. */
    static final class Refused extends RuntimeException {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class User {
        String key, session;
    }

    private static final class Album {
        int seqNo;
        String name = "新相册", headComment = "", owner, skey = hex(8);
        long time = now();
        List<String> medal = new ArrayList<>();
        Map<String, String> watchers = new LinkedHashMap<>(); // phone -> who recommended the album
        Set<String> managers = new LinkedHashSet<>();
        List<Image> images = new ArrayList<>(), pending = new ArrayList<>();
    }

    private static final class Image {
        String key, url, mimeType, phone, content = "";
        long time;
        List<JSONObject> comments = new ArrayList<>();
        Set<String> likes = new LinkedHashSet<>();
        boolean unDiscuss;
    }

    private static final class Token {
        String phone, key, createTime;
        long deadline;
        boolean avatar;
    }

    private static final List<String> MEDALS = Arrays.asList("uploadLess", "onlyManager", "forward");
    private static final Comparator<Image> NEWEST = (a, b) -> Long.compare(b.time, a.time);
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Map<String, User> users = new LinkedHashMap<>();
    private static final Map<Integer, Album> albums = new LinkedHashMap<>();
    private static final Map<String, Image> images = new HashMap<>();
    private static final Map<String, Object[]> objects = new HashMap<>(); // key -> {bytes, content type}
    private static final Map<String, Token> tokens = new HashMap<>();
    private static final Map<String, ByteArrayOutputStream> blocks = new HashMap<>();
    private static final Map<String, Object[]> shares = new HashMap<>(); // {seqNo, skey, phone, expiry}
    private static int lastSeqNo;

    static synchronized void clear() {
        users.clear();
        albums.clear();
        images.clear();
        objects.clear();
        tokens.clear();
        blocks.clear();
        shares.clear();
        lastSeqNo = 0;
    }

    /** The backend's servlets, the token services and the sign-in stand-in; may add reply headers. */
    static synchronized JSONObject api(String rel, Map<String, String> p, String authorization, List<String> headers) {
        String phone = p.get("phone"), type = String.valueOf(p.get("type"));
        User user = phone == null ? null : users.get(phone);
        if (rel.equals("AuthPhone")) {
            if (phone == null || !phone.matches("\\d{11}")) {
                return status(0, "请输入11位手机号码");
            }
            if (user == null) {
                user = new User();
                user.key = hex(16);
                users.put(phone, user);
            }
            user.session = hex(16);
        } else if (user == null || !md5(type + phone + p.get("time") + user.key)
                .equalsIgnoreCase(String.valueOf(authorization))) {
            return status(0, "身份验证失败，请重新登录");
        }
        headers.add("Set-Cookie: JSESSIONID=" + user.session + "; Path=/");
        if (rel.equals("AuthPhone")) {
            return ok(obj("phone", phone, "key", user.key));
        }
        Album album = albums.get(intOf(p.get("seqNo")));
        Image image = images.get(p.get("key"));
        String to = p.get("to");
        switch (type) {
            case "UserInfo": {
                List<Album> mine = new ArrayList<>();
                for (Album a : albums.values()) {
                    if (member(a, phone)) {
                        mine.add(a);
                    }
                }
                mine.sort((a, b) -> Long.compare(b.time, a.time));
                List<JSONObject> list = new ArrayList<>();
                for (Album a : mine) {
                    list.add(obj("seqNo", a.seqNo, "name", a.name, "phone", a.owner, "headComment", a.headComment,
                            "headimage", a.images.isEmpty() ? "" : a.images.get(0).url, "medal", a.medal,
                            "imageList", Arrays.asList(a.images.size()), "unAuthImage", Arrays.asList(a.pending.size()),
                            "time", a.time, "skey", a.skey));
                }
                return ok(obj("phone", phone, "medal", new ArrayList<String>(), "albumList", list));
            }
            case "UserInfoB": {
                List<String> others = new ArrayList<>(users.keySet());
                others.remove(phone);
                return ok(obj("list", others));
            }
            case "removeHead":
                return ok(obj("token", token(phone, phone, true, null)));
            case "GetUpToken":
            case "GetVideoToken": {
                if (!user.key.equals(p.get("key"))) {
                    return status(0, "身份验证失败，请重新登录");
                }
                String base = (type.equals("GetUpToken") ? "img" : "vid") + phone + now(), key = base;
                for (int n = 1; taken(key); n++) {
                    key = base + n;
                }
                return ok(obj("token", token(phone, key, false, p.get("creat_time")), "key", key));
            }
            case "getImageList": {
                if (album == null || !member(album, phone)) {
                    return status(0, "没有权限查看这个相册");
                }
                int page = Math.max(1, intOf(p.get("pageNo"))), sum = album.images.size();
                int from = Math.min((page - 1) * 12, sum), until = Math.min(from + 12, sum);
                List<JSONObject> list = new ArrayList<>(), auth = new ArrayList<>();
                for (Image im : album.images.subList(from, until)) {
                    list.add(obj("key", im.key, "url", im.url, "phone", im.phone, "mimeType", im.mimeType,
                            "content", im.content, "time", im.time));
                }
                for (Image im : page == 1 ? album.pending : new ArrayList<Image>()) {
                    if (manages(album, phone) || im.phone.equals(phone)) {
                        auth.add(obj("key", im.key, "url", im.url));
                    }
                }
                return ok(obj("imageSum", sum, "nextPage", until < sum, "fans", album.watchers.size(),
                        "auth", auth, "list", list));
            }
            case "getImageInfo": {
                if (image == null) {
                    return status(0, "图片已经不存在了");
                }
                // The albums the caller may upload to, the app's own list of them.
                List<Integer> seqNos = new ArrayList<>();
                for (Album a : albumsOf(image)) {
                    if (a.owner.equals(phone) || a.watchers.containsKey(phone) && !a.medal.contains("uploadLess")) {
                        seqNos.add(a.seqNo);
                    }
                }
                return ok(obj("key", image.key, "url", image.url, "mimeType", image.mimeType, "content", image.content,
                        "phone", image.phone, "time", format("yyyy-MM-dd HH:mm", image.time),
                        "commentSum", image.comments.size(), "zanSum", image.likes.size(), "seqNo", seqNos,
                        "comment", image.comments));
            }
            case "deleteImage":
                if (image == null || album == null || !albumsOf(image).contains(album)
                        || !image.phone.equals(phone) && !manages(album, phone)) {
                    return status(0, "没有权限删除");
                }
                album.images.remove(image);
                album.pending.remove(image);
                touch(album);
                dropIfLoose(image);
                return status(1, "");
            case "discussImage": {
                String content = p.get("content");
                if (image == null || content == null || content.trim().isEmpty() || image.unDiscuss) {
                    return status(0, "不能评论");
                }
                image.comments.add(obj("phone", phone, "content", content, "time", String.valueOf(now())));
                return ok(new JSONObject());
            }
            case "zanImage":
                if (image == null || !image.likes.add(phone)) {
                    return status(0, "已经赞过了");
                }
                return status(1, String.valueOf(image.likes.size()));
            case "setmedalimage":
                if (image == null || !"unDiscuss".equals(p.get("name")) || !edits(image, phone)) {
                    return status(-1, "没有权限");
                }
                image.unDiscuss = !image.unDiscuss;
                return status(0, "");
            case "setContentImage":
                if (image == null || !image.phone.equals(phone) || p.get("content") == null) {
                    return status(-1, "没有权限");
                }
                image.content = p.get("content");
                return status(0, "");
            case "agreeImage":
            case "refuseImage":
                if (image == null || album == null || !manages(album, phone) || !album.pending.remove(image)) {
                    return status(0, "没有权限");
                }
                if (type.equals("agreeImage")) {
                    add(album.images, image);
                } else {
                    dropIfLoose(image);
                }
                touch(album);
                return status(1, "");
            case "setImageAlbum": {
                if (image == null || !image.phone.equals(phone)) {
                    return status(0, "没有权限");
                }
                List<Album> chosen = new ArrayList<>();
                for (String seqNo : String.valueOf(p.get("seqNo")).split(",")) {
                    Album a = albums.get(intOf(seqNo));
                    if (a == null || !member(a, phone)) {
                        return status(0, "没有这个相册");
                    }
                    chosen.add(a);
                }
                for (Album a : albums.values()) {
                    boolean in = a.images.contains(image) || a.pending.contains(image);
                    if (in != chosen.contains(a)) {
                        if (in) {
                            a.images.remove(image);
                            a.pending.remove(image);
                        } else {
                            add(manages(a, phone) ? a.images : a.pending, image);
                        }
                        touch(a);
                    }
                }
                return status(1, "");
            }
            case "getStar": {
                List<Image> feed = new ArrayList<>();
                for (Album a : albums.values()) {
                    for (Image im : a.watchers.containsKey(phone) ? a.images : new ArrayList<Image>()) {
                        if (!feed.contains(im)) {
                            feed.add(im);
                        }
                    }
                }
                feed.sort(NEWEST);
                List<JSONObject> list = new ArrayList<>();
                for (Image im : feed.subList(0, Math.min(30, feed.size()))) {
                    list.add(obj("key", im.key, "url", im.url, "mimeType", im.mimeType, "content", im.content,
                            "phone", im.phone, "time", format("MM-dd HH:mm", im.time),
                            "commentSum", im.comments.size(), "zanSum", im.likes.size()));
                }
                return ok(obj("list", list));
            }
            case "addAlbum": {
                Album a = new Album();
                a.seqNo = ++lastSeqNo;
                a.owner = phone;
                albums.put(a.seqNo, a);
                JSONObject reply = ok(obj("seqNo", a.seqNo, "name", a.name, "headComment", a.headComment,
                        "medal", a.medal, "phone", phone));
                reply.put("msg", "创建成功");
                return reply;
            }
            case "cancelAlbum": {
                if (album == null || !album.watchers.containsKey(phone)) {
                    return status(0, "没有关注这个相册");
                }
                String by = album.watchers.remove(phone);
                album.managers.remove(phone);
                return status(1, by == null ? album.owner : by);
            }
            case "recommendAlbum": {
                if (album == null || !member(album, phone)) {
                    return status(0, "没有权限分享这个相册");
                }
                List<String> invite = new ArrayList<>();
                for (String friend : String.valueOf(to).split(",")) {
                    if (!users.containsKey(friend)) {
                        invite.add(friend);
                    } else if (!member(album, friend)) {
                        album.watchers.put(friend, phone);
                    }
                }
                JSONObject reply = ok(obj("data", invite));
                reply.put("msg", "我在相册“" + album.name + "”里分享了照片，注册后就能看到");
                return reply;
            }
            case "setHeadComment":
                if (album == null || !album.owner.equals(phone)) {
                    return status(0, "没有权限");
                }
                album.name = p.getOrDefault("name", album.name);
                album.headComment = p.getOrDefault("headComment", album.headComment);
                touch(album);
                return status(1, "");
            case "UpdateAlbum":
                if (album == null || !manages(album, phone)) {
                    return status(0, "没有权限");
                }
                touch(album);
                return status(1, "");
            case "setMedalAlbum": {
                String name = p.get("name");
                if (album == null || !album.owner.equals(phone) || !MEDALS.contains(name)) {
                    return status(0, "没有权限");
                }
                boolean added = !album.medal.remove(name);
                if (added) {
                    album.medal.add(name);
                    album.medal.sort(Comparator.comparingInt(MEDALS::indexOf));
                }
                touch(album);
                JSONObject reply = ok(obj("data", new ArrayList<>(album.medal)));
                reply.put("msg", added ? "add" : "remove");
                return reply;
            }
            case "getWatcher":
                if (album == null || !member(album, phone)) {
                    return status(0, "没有权限");
                }
                return ok(obj("watcher", new ArrayList<>(album.watchers.keySet()),
                        "manager", new ArrayList<>(album.managers)));
            case "setManager":
                if (album == null || !album.owner.equals(phone) || !album.watchers.containsKey(to)) {
                    return status(0, "没有权限");
                }
                if (!album.managers.remove(to)) {
                    album.managers.add(to);
                }
                return status(1, "");
            default:
                return status(0, "不支持的请求");
        }
    }

    /** Keeps {seqNo, skey, phone} for "time" seconds under a short key when skey is the album's. */
    static synchronized JSONObject pushStoreParam(Map<String, String> p) {
        Album album = albums.get(intOf(p.get("seqNo")));
        if (album == null || !album.skey.equals(p.get("skey"))) {
            return obj("phone", "", "key", "");
        }
        String key = hex(4);
        shares.put(key, new Object[] {album.seqNo, album.skey, p.get("phone"), now() + 1000L * intOf(p.get("time"))});
        return obj("phone", p.get("phone"), "key", key);
    }

    static synchronized Object[] object(String key) {
        return objects.get(key);
    }

    static synchronized JSONObject formUpload(Map<String, String> fields, byte[] data, String type) {
        return upload(fields.get("token"), fields.get("key"), fields, data, type);
    }

    /**
     * Qiniu's mkblk also takes the block's size and answers with a checksum, host and expiry as
     * well; this one takes no size and returns only ctx, crc32 and offset, by writing the first
     * chunk through bput at offset 0.
     */
    static synchronized JSONObject mkblk(String token, byte[] chunk) {
        check(token, null);
        String ctx = hex(12);
        blocks.put(ctx, new ByteArrayOutputStream());
        return bput(token, ctx, 0, chunk);
    }

    static synchronized JSONObject bput(String token, String ctx, int offset, byte[] chunk) {
        check(token, null);
        ByteArrayOutputStream block = blocks.get(ctx);
        if (block == null || block.size() != offset) {
            throw new Refused(701, "block context does not match");
        }
        block.write(chunk, 0, chunk.length);
        CRC32 crc = new CRC32();
        crc.update(chunk);
        return obj("ctx", ctx, "crc32", crc.getValue(), "offset", block.size());
    }

    /** parts: "mkfile", size, then name and url-safe base64 value pairs (mimeType, key, x:...). */
    static synchronized JSONObject mkfile(String token, String[] parts, byte[] body) {
        Map<String, String> fields = new HashMap<>();
        for (int i = 2; i + 1 < parts.length; i += 2) {
            fields.put(parts[i], new String(Base64.getUrlDecoder().decode(parts[i + 1]), StandardCharsets.UTF_8));
        }
        check(token, fields.get("key"));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (String ctx : new String(body, StandardCharsets.UTF_8).split(",")) {
            ByteArrayOutputStream block = blocks.remove(ctx);
            if (block == null) {
                throw new Refused(400, "unknown block context");
            }
            file.write(block.toByteArray(), 0, block.size());
        }
        if (file.size() != Long.parseLong(parts[1])) {
            throw new Refused(400, "file size does not match");
        }
        return upload(token, fields.get("key"), fields, file.toByteArray(), fields.get("mimeType"));
    }

    /** Stores the object; with an album token the image also goes into each album of x:seqNo. */
    private static JSONObject upload(String token, String key, Map<String, String> fields, byte[] data, String type) {
        Token t = check(token, key);
        // A Qiniu upload token stays usable until its deadline; here it is removed after its first
        // upload, so each token stores only one object.
        tokens.remove(token);
        objects.put(t.key, new Object[] {data, type == null ? "application/octet-stream" : type});
        // Qiniu's hash is its etag, which for small files puts a prefix byte before the SHA-1;
        // here it is the plain SHA-1 of the data in url-safe Base64.
        JSONObject reply = obj("key", t.key, "hash", Base64.getUrlEncoder().encodeToString(digest("SHA-1", data)));
        if (t.avatar) {
            return reply;
        }
        Image image = new Image();
        image.key = t.key;
        image.url = "http://images.example/" + t.key;
        image.phone = t.phone;
        image.mimeType = fields.getOrDefault("x:type", t.key.startsWith("vid") ? "video" : "image");
        image.time = Long.parseLong(t.key.substring(14, 27));
        images.put(image.key, image);
        for (String seqNo : fields.getOrDefault("x:seqNo", "").split(",")) {
            Album a = albums.get(intOf(seqNo));
            if (a != null && member(a, t.phone) && !albumsOf(image).contains(a)) {
                add(manages(a, t.phone) ? a.images : a.pending, image);
                touch(a);
            }
        }
        reply.put("msg", image.url);
        return reply;
    }

    private static Token check(String token, String key) {
        Token t = token == null ? null : tokens.get(token);
        if (t == null || t.deadline < now() / 1000 || key != null && !key.equals(t.key)) {
            throw new Refused(401, "bad token");
        }
        return t;
    }

    /** A Qiniu upload token for one object key, kept until it is used or its deadline passes. */
    private static String token(String phone, String key, boolean avatar, String createTime) {
        Token t = new Token();
        t.phone = phone;
        t.key = key;
        t.avatar = avatar;
        t.createTime = createTime;
        t.deadline = now() / 1000 + 3600;
        String policy = obj("scope", "album:" + key, "deadline", t.deadline).toJSONString();
        // A Qiniu token is the access key, an HMAC-SHA1 signature of the encoded policy, and that
        // policy; here the middle part is random hex, not a signature. check() accepts a token
        // only by finding it in tokens.
        String token = "stub:" + hex(10) + ":"
                + Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
        tokens.put(token, t);
        return token;
    }

    private static boolean taken(String key) {
        for (Token t : tokens.values()) {
            if (t.key.equals(key)) {
                return true;
            }
        }
        return objects.containsKey(key);
    }

    private static boolean member(Album album, String phone) {
        return album.owner.equals(phone) || album.watchers.containsKey(phone);
    }

    private static boolean manages(Album album, String phone) {
        return album.owner.equals(phone) || album.managers.contains(phone);
    }

    private static boolean edits(Image image, String phone) {
        for (Album a : albumsOf(image)) {
            if (manages(a, phone)) {
                return true;
            }
        }
        return image.phone.equals(phone);
    }

    private static List<Album> albumsOf(Image image) {
        List<Album> list = new ArrayList<>();
        for (Album a : albums.values()) {
            if (a.images.contains(image) || a.pending.contains(image)) {
                list.add(a);
            }
        }
        return list;
    }

    /** An image that is in no album any more goes, with its object. */
    private static void dropIfLoose(Image image) {
        if (albumsOf(image).isEmpty()) {
            images.remove(image.key);
            objects.remove(image.key);
        }
    }

    private static void add(List<Image> list, Image image) {
        list.add(image);
        list.sort(NEWEST);
    }

    private static void touch(Album album) {
        album.time = Math.max(now(), album.time + 1);
    }

    private static JSONObject status(int status, String msg) {
        return obj("status", status, "msg", msg);
    }

    private static JSONObject ok(Object data) {
        return obj("status", 1, "msg", "", "data", data);
    }

    private static JSONObject obj(Object... pairs) {
        JSONObject json = new JSONObject(true);
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        return json;
    }

    private static int intOf(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    private static String md5(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest("MD5", text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(int bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            hex.append(String.format("%02x", RANDOM.nextInt(256)));
        }
        return hex.toString();
    }

    private static long now() {
        return System.currentTimeMillis();
    }
}
