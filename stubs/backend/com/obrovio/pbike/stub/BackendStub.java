package com.obrovio.pbike.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.cryptonode.jncryptor.AES256JNCryptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the PBike backend REST server, which cannot be had here; it is not the real
 * server. It serves every path of com.obrovio.pbike.apirest from memory on a loopback port:
 * accounts, login and auth tokens (sent back in the obrovio-token header), profile, password code
 * and renewal, contacts and users, bikes with photos and their links, PBikes with modes, types and
 * flags, positions, commands, alarms with contacts and warning time, notifications,
 * data-subscription codes, and the latest firmware with its file. JSON keys are the
 * SerializedName values of the app's request and model classes. An error is HTTP 500 with the
 * RestServiceError JSON, whose Message is the key the app compares.
 *
 * The PBikes, firmware, modes, types, flags and subscription codes that exist come from
 * pbikes.json beside this file. Passwords (and the phone sent to UsersByPhone) arrive encrypted by
 * helper/CryptoHelper and are decrypted with this stub's copy of the shared secret; a value that
 * does not decrypt is taken as plain text.
 *
 * Settings (system properties): pbike.backend.url is set by start() and read by Global;
 * pbike.stub.tokenTtlSeconds (default 600) is the token lifetime; pbike.stub.cryptoPassword
 * (default the app's shared secret) decrypts; pbike.stub.dataDir (default this folder, relative
 * to the project root) holds pbikes.json and the firmware files.
 *
 * A password code is not mailed: it is printed on standard output and returned by
 * getPasswordCode(user). expireTokens() makes every token issued so far expire, as the lifetime
 * would. getPushToken(user) gives the push token that the user's last login registered.
 */
public class BackendStub {
    public static final String URL_PROPERTY = "pbike.backend.url";
    private static final String LOGIN_FAILED = "Usuario o contraseña incorrectos";
    private static final String TOKEN_EXPIRED = "Authorization denied: token has expired";
    /**
     * Mode id of standby, in which the device keeps its consumption low and takes mode commands
     * only.
     */
    private static final String LOW_CONSUMPTION_MODE = "06";
    private static final Pattern MODE_COMMAND = Pattern.compile("MOD>(\\d+)#");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Gson GSON = new Gson();
    private static BackendStub sInstance;

    /**
     * A request as the handlers see it: query values, the JSON body and the user of the token.
     */
    private static class Req {
        Map<String, String> query = new HashMap<>();
        JsonObject body = new JsonObject();
        String user;

        int queryInt(String name) {
            return Integer.parseInt(query.get(name));
        }
    }

    /**
     * Ends a request with HTTP 500 and the RestServiceError JSON.
     */
    private static class Fail extends RuntimeException {
        final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private interface Handler {
        JsonElement handle(Req r) throws IOException;
    }

    private final Map<String, Handler> mRoutes = new HashMap<>();
    private final Set<String> mOpenRoutes = new HashSet<>();
    private final HttpServer mServer;
    private final File mDataDir;
    private final JsonObject mData;
    private final Random mRandom = new Random();
    private final Map<String, JsonObject> mPBikes = new LinkedHashMap<>();
    private final Map<String, JsonObject> mCodes = new HashMap<>();
    private final Set<String> mRedeemedCodes = new HashSet<>();
    private final Map<String, JsonObject> mUsers = new LinkedHashMap<>();
    private final Map<String, String> mTokenUsers = new HashMap<>();
    private final Map<String, Long> mTokenExpiry = new HashMap<>();
    private final Map<String, String> mPasswordCodes = new HashMap<>();
    private final Map<String, String> mPushTokens = new HashMap<>();
    private final Map<Integer, JsonObject> mBikes = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> mUserPBikes = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> mAlarms = new LinkedHashMap<>();
    private final List<JsonObject> mAlarmContacts = new ArrayList<>();
    private final List<JsonObject> mPositions = new ArrayList<>();
    private final List<JsonObject> mCommands = new ArrayList<>();
    private final Map<Integer, JsonObject> mNotifications = new LinkedHashMap<>();
    private int mNextId = 100;

    /**
     * Starts the server once per class loader (Robolectric keeps statics across the tests of a run)
     * and points the app at it through pbike.backend.url.
     */
    public static synchronized BackendStub start() {
        if (sInstance == null) {
            try {
                sInstance = new BackendStub();
            } catch (Exception e) {
                throw new IllegalStateException("Backend stand-in did not start", e);
            }
        }
        System.setProperty(URL_PROPERTY, sInstance.getUrl());
        return sInstance;
    }

    private BackendStub() throws IOException, InterruptedException {
        mDataDir = new File(System.getProperty("pbike.stub.dataDir", "stubs/backend/com/obrovio/pbike/stub"));
        mData = new JsonParser().parse(new String(Files.readAllBytes(new File(mDataDir, "pbikes.json").toPath()), UTF_8)).getAsJsonObject();
        for (JsonElement e : mData.getAsJsonArray("PBikes")) {
            mPBikes.put(str(e.getAsJsonObject(), "CCID"), e.getAsJsonObject());
        }
        for (JsonElement e : mData.getAsJsonArray("SubscriptionCodes")) {
            mCodes.put(str(e.getAsJsonObject(), "Code"), e.getAsJsonObject());
        }
        addAccountRoutes();
        addBikeRoutes();
        addUserPBikeRoutes();
        addOtherRoutes();

        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext("/", this::handle);
        // The dispatcher thread inherits the daemon flag of the thread that starts the server, so
        // the server never keeps the JVM alive.
        Thread starter = new Thread(mServer::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    /**
     * The base URL the app's services resolve their paths against, ending with a slash.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /**
     * The code that the last PasswordCode request made for this user (the mail the real server
     * would send), or null.
     */
    public synchronized String getPasswordCode(String login) {
        JsonObject user = userByLogin(login);
        return user == null ? null : mPasswordCodes.get(str(user, "Id"));
    }

    /**
     * The push token that the user's last login registered (its ClientVersion, which the app
     * sends Base64-encoded), decoded; the token the push service would send the user's alarms to.
     */
    public synchronized String getPushToken(String login) {
        JsonObject user = userByLogin(login);
        String token = user == null ? null : mPushTokens.get(str(user, "Id"));
        return token == null ? null : new String(Base64.getMimeDecoder().decode(token), UTF_8);
    }

    /**
     * Makes every token issued so far expire, as if its lifetime had passed.
     */
    public synchronized void expireTokens() {
        mTokenExpiry.replaceAll((token, expiry) -> 0L);
    }

    private void addAccountRoutes() {
        // A login's ClientVersion carries the device's push token (see getPushToken).
        open("POST api/Account/Login", r -> {
            String user = login(r.body);
            mPushTokens.put(user, str(r.body, "ClientVersion"));
            return token(user);
        });
        open("POST api/Account/Auth", r -> token(login(r.body)));
        open("POST api/Account/Profile", r -> {
            String email = str(r.body, "Email");
            if (email == null || email.isEmpty()) {
                throw fail("InvalidEmailValue");
            }
            if (userByLogin(email) != null) {
                throw fail("UserAlreadyExists");
            }
            JsonObject user = r.body.deepCopy();
            user.addProperty("Id", email);
            user.addProperty("Password", plain(str(r.body, "Password")));
            mUsers.put(email, user);
            return userOut(user);
        });
        open("POST api/Account/PasswordCode", r -> {
            JsonObject user = existingUser(r.query.get("user"));
            String code = String.format("%06d", mRandom.nextInt(1000000));
            mPasswordCodes.put(str(user, "Id"), code);
            System.out.println("BackendStub: password code for " + str(user, "Id") + ": " + code);
            return null;
        });
        open("POST api/Account/RenewPassword", r -> {
            JsonObject user = existingUser(str(r.body, "Username"));
            String code = mPasswordCodes.get(str(user, "Id"));
            if (code == null || !code.equals(str(r.body, "Code"))) {
                throw fail("UserRenewPassCodeNotMatch");
            }
            mPasswordCodes.remove(str(user, "Id"));
            user.addProperty("Password", plain(str(r.body, "Password")));
            return null;
        });
        on("GET api/Account/Profile", r -> userOut(mUsers.get(r.user)));
        on("PUT api/Account/Profile", r -> {
            update(mUsers.get(r.user), r.body);
            return null;
        });
        on("PUT api/Account/Password", r -> {
            JsonObject user = mUsers.get(r.user);
            if (!str(user, "Password").equals(plain(str(r.body, "OldPassword")))) {
                throw new Fail("InvalidCredentials", LOGIN_FAILED);
            }
            user.addProperty("Password", plain(str(r.body, "NewPassword")));
            return null;
        });
        on("GET api/Account/Photo", r -> obj("Base64Photo", str(mUsers.get(r.user), "Base64Photo")));
        // The user's contacts are the users named as contacts in the alarms of the user's PBikes.
        on("GET api/Account/Contacts", r -> array(mAlarmContacts.stream()
                .filter(c -> r.user.equals(alarmOwner(mAlarms.get(num(c, "RefUserPBikeAlarmId")))))
                .map(c -> str(c, "RefUserId")).distinct().map(id -> userOut(mUsers.get(id)))));
        on("GET api/Contacts/Photo", r -> obj("Base64Photo", str(found(mUsers, r.query.get("userId"), "UserNotExists"), "Base64Photo")));
        on("GET api/Contacts/LastUserPBikePosition", r -> lastPosition(num(found(mUserPBikes, r.queryInt("userPBikeId"), "UserPBikeNotExists"), "Id")));
        on("POST api/Contacts/Users", r -> {
            int take = num(r.body, "Take");
            return array(mUsers.values().stream()
                    .filter(u -> matches(r.body, u, "UserId", "Id") && matches(r.body, u, "Email", "Email") && matches(r.body, u, "Phone", "Phone"))
                    .skip(num(r.body, "Skip")).limit(take > 0 ? take : Long.MAX_VALUE).map(this::userOut));
        });
        on("POST api/Contacts/UsersByPhone", r -> {
            String phone = plain(str(r.body, "Phone"));
            return array(mUsers.values().stream().filter(u -> phone != null && phone.equals(str(u, "Phone"))).map(this::userOut));
        });
    }

    private void addBikeRoutes() {
        on("POST api/UserBikes/Bike", r -> {
            JsonObject bike = r.body.deepCopy();
            JsonObject link = (JsonObject) bike.remove("LinkUserPbikeRequest");
            checkBikeName(bike);
            bike.addProperty("RefUserPBikeId", link == null || str(link, "CCID") == null ? -1 : link(r.user, link));
            bike.addProperty("Id", mNextId++);
            bike.addProperty("RefUserId", r.user);
            mBikes.put(num(bike, "Id"), bike);
            return bikeOut(bike);
        });
        on("PUT api/UserBikes/Bike", r -> {
            JsonObject bike = mine(mBikes, num(r.body, "Id"), r.user, "UserBikeNotExists");
            checkBikeName(r.body);
            update(bike, r.body);
            return bikeOut(bike);
        });
        on("GET api/UserBikes/Bikes", r -> array(mBikes.values().stream().filter(b -> r.user.equals(str(b, "RefUserId"))).map(this::bikeOut)));
        on("GET api/UserBikes/Photo", r -> obj("Base64Photo", str(mine(mBikes, r.queryInt("bikeId"), r.user, "UserBikeNotExists"), "Base64Photo")));
        // Deleting a bike also frees its PBike, so the device can be linked again.
        on("DELETE api/UserBikes/Bike", r -> {
            JsonObject bike = mine(mBikes, r.queryInt("userBikeId"), r.user, "UserBikeNotExists");
            unlink(num(bike, "RefUserPBikeId"));
            mBikes.remove(num(bike, "Id"));
            return null;
        });
        on("DELETE api/UserBikes/Link", r -> {
            unlink(num(mine(mBikes, r.queryInt("userBikeId"), r.user, "UserBikeNotExists"), "RefUserPBikeId"));
            return null;
        });
        on("PUT api/UserBikes/Link", r -> {
            JsonObject bike = mine(mBikes, num(r.body, "Id"), r.user, "UserBikeNotExists");
            bike.addProperty("RefUserPBikeId", link(r.user, r.body.getAsJsonObject("LinkUserPBikeRequest")));
            return bikeOut(bike);
        });
    }

    private void addUserPBikeRoutes() {
        on("GET api/UserPBikes/PBikes", r -> array(mUserPBikes.values().stream().filter(u -> r.user.equals(str(u, "RefUserId"))).map(this::userPBikeOut)));
        on("POST api/UserPBikes/UserPBike", r -> userPBikeOut(mUserPBikes.get(link(r.user, r.body))));
        on("DELETE api/UserPBikes/UserPBike", r -> {
            unlink(num(mine(mUserPBikes, r.queryInt("userPBikeId"), r.user, "UserPBikeNotExists"), "Id"));
            return null;
        });
        on("GET api/UserPBikes/UserPBikeAlarms", r -> {
            int userPBikeId = num(mine(mUserPBikes, r.queryInt("userPBikeId"), r.user, "UserPBikeNotExists"), "Id");
            return array(mAlarms.values().stream().filter(a -> num(a, "RefUserPBikeId") == userPBikeId)
                    .map(a -> obj("UserPBikeAlarmData", a, "Contacts", alarmContacts(num(a, "Id")))));
        });
        on("POST api/UserPBikes/UserPBikeAlarm", r -> {
            int userPBikeId = num(mine(mUserPBikes, num(r.body, "UserPBikeId"), r.user, "UserPBikeNotExists"), "Id");
            JsonObject alarm = obj("Id", mNextId++, "RefUserPBikeId", userPBikeId,
                    "RefUserPBikeAlarmTypeId", str(r.body, "UserPBikeAlarmTypeId"), "CreationDate", now());
            setAlarm(alarm, r.body);
            setAlarmContacts(num(alarm, "Id"), r.body.getAsJsonArray("Contacts"));
            mAlarms.put(num(alarm, "Id"), alarm);
            return alarm;
        });
        on("PUT api/UserPBikes/UserPBikeAlarm", r -> {
            setAlarm(alarm(r.user, num(r.body, "UserPBikeAlarmId")), r.body);
            return null;
        });
        on("PUT api/UserPBikes/UserPBikeAlarmContacts", r -> {
            int alarmId = num(alarm(r.user, num(r.body, "UserPBikeAlarmId")), "Id");
            setAlarmContacts(alarmId, r.body.getAsJsonArray("Contacts"));
            return alarmContacts(alarmId);
        });
        on("PUT api/UserPBikes/WarningTime", r -> {
            int userPBikeId = num(mine(mUserPBikes, r.queryInt("userPBikeId"), r.user, "UserPBikeNotExists"), "Id");
            mAlarms.values().stream().filter(a -> num(a, "RefUserPBikeId") == userPBikeId)
                    .forEach(a -> a.addProperty("WarningTime", r.queryInt("minutes")));
            return null;
        });
        on("POST api/UserPBikes/UserPBikePosition", r -> {
            int userPBikeId = num(mine(mUserPBikes, num(r.body, "UserPBikeId"), r.user, "UserPBikeNotExists"), "Id");
            JsonObject position = r.body.deepCopy();
            position.remove("UserPBikeId");
            position.addProperty("Id", mNextId++);
            position.addProperty("RefUserPBikeId", userPBikeId);
            position.add("HorizontalError", r.body.get("Accuracy"));
            position.addProperty("Source", str(r.body, "LocationType"));
            position.addProperty("CreationDate", now());
            mPositions.add(position);
            return position;
        });
        // Pages count from 0; the latest positions come first.
        on("GET api/UserPBikes/UserPBikePositions", r -> positions(r, 0, true));
        // Positions after the given one (all when it is empty), oldest first.
        on("GET api/UserPBikes/UserPBikePositionsSince", r -> {
            String since = r.query.get("userPBikePositionId");
            return positions(r, since == null || since.isEmpty() ? 0 : Integer.parseInt(since), false);
        });
        on("POST api/UserPBikes/UserPBikeCommand", r -> {
            JsonObject pbike = mPBikes.get(str(mine(mUserPBikes, num(r.body, "UserPBikeId"), r.user, "UserPBikeNotExists"), "RefPBikeCCID"));
            JsonObject plan = pbike.getAsJsonObject("LastSubscriptionData");
            if (plan == null || str(plan, "EndDate").compareTo(now()) < 0) {
                throw fail("PBikeDataSubscriptionExpired");
            }
            if (pbike.has("Reachable") && !pbike.get("Reachable").getAsBoolean()) {
                throw fail("UnableConnectWithDevice");
            }
            Matcher mode = MODE_COMMAND.matcher(str(r.body, "CommandCode"));
            if (mode.matches()) {
                pbike.addProperty("ModeId", mode.group(1));
            } else if (LOW_CONSUMPTION_MODE.equals(str(pbike, "ModeId"))) {
                throw fail("PBikeLowConsumptionActive");
            }
            JsonObject command = r.body.deepCopy();
            command.addProperty("Id", mNextId++);
            command.addProperty("CreationDate", now());
            mCommands.add(command);
            return null;
        });
    }

    private void addOtherRoutes() {
        on("PUT api/PBikes/PBike", r -> {
            JsonObject pbike = found(mPBikes, str(r.body, "CCID"), "PBikeNotExists");
            update(pbike, r.body);
            return pbike;
        });
        on("GET api/PBikes/PBikeModes", r -> mData.get("Modes"));
        on("GET api/PBikes/PBikeTypes", r -> mData.get("Types"));
        on("GET api/PBikes/PBikeFlags", r -> mData.get("Flags"));
        // The language would only select texts of the answer, and FirmwareVersion maps none.
        // Versions are two-digit hex strings, so they compare as text.
        on("GET api/PBikes/PBikeLatestFirmwareInfo", r -> firmware()
                .max(Comparator.comparing(f -> str(f, "SWVersion")))
                .map(f -> obj("SWVersion", str(f, "SWVersion"), "Model", str(f, "Model"))).orElse(null));
        on("GET api/PBikes/PBikeFirmware", r -> {
            JsonObject firmware = firmware().filter(f -> str(f, "SWVersion").equals(r.query.get("swVersion")))
                    .findFirst().orElseThrow(() -> fail("FirmwareNotExists"));
            byte[] file = Files.readAllBytes(new File(mDataDir, str(firmware, "File")).toPath());
            return obj("Base64Data", Base64.getEncoder().encodeToString(file));
        });
        on("POST api/UserNotifications/UserNotification", r -> {
            JsonObject alarm = alarm(r.user, num(r.body, "UserPBikeAlarmId"));
            if (num(alarm, "RefUserPBikeId") != num(r.body, "UserPBikeId")) {
                throw fail("UserPBikeAlarmNotExists");
            }
            // The owner's own notification carries no notifying user; each contact's one names
            // the owner and points at the owner's notification.
            JsonObject sent = notification(r.user, alarm, null, 0);
            for (JsonElement contact : alarmContacts(num(alarm, "Id"))) {
                notification(str(contact.getAsJsonObject(), "RefUserId"), alarm, r.user, num(sent, "Id"));
            }
            return sent;
        });
        // Take notifications a page, pages (Page) counting from 0; the latest notifications come
        // first.
        on("POST api/UserNotifications/UserNotifications", r -> {
            String start = str(r.body, "StartDate");
            String end = str(r.body, "EndDate");
            int size = num(r.body, "Take");
            List<JsonObject> list = new ArrayList<>(mNotifications.values());
            Collections.reverse(list);
            return array(list.stream().filter(n -> r.user.equals(str(n, "RefUserId"))
                    && (start == null || str(n, "CreationDate").compareTo(start) >= 0)
                    && (end == null || str(n, "CreationDate").compareTo(end) <= 0))
                    .skip((long) num(r.body, "Page") * size).limit(size));
        });
        // Cancelling the owner's notification cancels the ones its contacts got.
        on("PUT api/UserNotifications/Cancel", r -> {
            int id = num(mine(mNotifications, num(r.body, "UserNotificationId"), r.user, "UserNotificationNotExists"), "Id");
            mNotifications.values().stream().filter(n -> num(n, "Id") == id || num(n, "RefUserNotificationId") == id)
                    .forEach(n -> n.addProperty("CancellationDate", str(r.body, "Date")));
            return null;
        });
        on("PUT api/UserNotifications/Read", r -> {
            mine(mNotifications, num(r.body, "UserNotificationId"), r.user, "UserNotificationNotExists").addProperty("ReadedDate", str(r.body, "Date"));
            return null;
        });
        on("DELETE api/UserNotifications/UserNotification", r -> {
            mNotifications.remove(num(mine(mNotifications, r.queryInt("userNotificationId"), r.user, "UserNotificationNotExists"), "Id"));
            return null;
        });
        // A code runs for its days from now, or from the end of the plan that is still running.
        on("POST api/DataSubscription/RedeemCode", r -> {
            String ccid = r.query.get("ccid");
            JsonObject pbike = found(mPBikes, ccid, "PBikeNotExists");
            JsonObject code = found(mCodes, r.query.get("code"), "DataSubscriptionCodeNotExists");
            if (mRedeemedCodes.contains(str(code, "Code"))) {
                throw fail("DataSubscriptionCodeActive");
            }
            if (str(code, "ExpirationDate").compareTo(now()) < 0) {
                throw fail("DataSubscriptionCodeExpired");
            }
            JsonObject current = pbike.getAsJsonObject("LastSubscriptionData");
            String start = current != null && str(current, "EndDate").compareTo(now()) > 0 ? str(current, "EndDate") : now();
            JsonObject plan = obj("Id", mNextId++, "RefPBikeCCID", ccid, "StartDate", start,
                    "EndDate", LocalDateTime.parse(start).plusDays(num(code, "Days")).format(DATE));
            pbike.add("LastSubscriptionData", plan);
            mRedeemedCodes.add(str(code, "Code"));
            return plan;
        });
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(1);
        Handler handler = mRoutes.get(route);
        JsonElement out = null;
        int status = 404;
        if (handler != null) {
            try {
                Req r = new Req();
                String query = exchange.getRequestURI().getRawQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    r.query.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
                }
                String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
                if (!body.isEmpty()) {
                    r.body = new JsonParser().parse(body).getAsJsonObject();
                }
                if (!mOpenRoutes.contains(route)) {
                    r.user = tokenUser(exchange.getRequestHeaders().getFirst("obrovio-token"));
                }
                out = handler.handle(r);
                status = out == null ? 204 : 200;
            } catch (Fail f) {
                out = obj("Code", f.code, "Message", f.getMessage());
                status = 500;
            } catch (RuntimeException e) {
                e.printStackTrace();
                out = obj("Code", "Error", "Message", e.toString());
                status = 500;
            }
        }
        byte[] bytes = out == null ? new byte[0] : GSON.toJson(out).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private void on(String route, Handler handler) {
        mRoutes.put(route, handler);
    }

    /**
     * A route that needs no token.
     */
    private void open(String route, Handler handler) {
        mRoutes.put(route, handler);
        mOpenRoutes.add(route);
    }

    private String tokenUser(String token) {
        Long expiry = mTokenExpiry.get(token);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            throw new Fail("TokenExpired", TOKEN_EXPIRED);
        }
        return mTokenUsers.get(token);
    }

    private JsonObject token(String userId) {
        String token = UUID.randomUUID().toString();
        mTokenUsers.put(token, userId);
        mTokenExpiry.put(token, System.currentTimeMillis() + 1000L * Long.getLong("pbike.stub.tokenTtlSeconds", 600));
        return obj("Token", token);
    }

    /**
     * Returns the id of the user whose name and password the body carries.
     */
    private String login(JsonObject body) {
        JsonObject user = userByLogin(str(body, "Username"));
        if (user == null || !str(user, "Password").equals(plain(str(body, "Password")))) {
            throw new Fail("InvalidCredentials", LOGIN_FAILED);
        }
        return str(user, "Id");
    }

    private JsonObject userByLogin(String login) {
        return mUsers.values().stream().filter(u -> str(u, "Email").equalsIgnoreCase(login)).findFirst().orElse(null);
    }

    private JsonObject existingUser(String login) {
        JsonObject user = userByLogin(login);
        if (user == null) {
            throw fail("UserNotExists");
        }
        return user;
    }

    /**
     * Links the PBike named by CCID and MAC address to the user and returns the UserPBike id; a
     * PBike the user already has is linked again unless a bike holds it.
     */
    private int link(String user, JsonObject request) {
        String ccid = str(request, "CCID");
        JsonObject pbike = mPBikes.get(ccid);
        if (pbike == null || !str(pbike, "MacAddress").equalsIgnoreCase(str(request, "MacAddress"))) {
            throw fail("PBikeNotExists");
        }
        JsonObject userPBike = mUserPBikes.values().stream().filter(u -> ccid.equals(str(u, "RefPBikeCCID"))).findFirst().orElse(null);
        if (userPBike == null) {
            userPBike = obj("Id", mNextId++, "RefPBikeCCID", ccid, "RefUserId", user);
            mUserPBikes.put(num(userPBike, "Id"), userPBike);
        } else if (!user.equals(str(userPBike, "RefUserId"))) {
            throw fail("PBikeCCIDAlreadyLinkedOtherUser");
        } else {
            int id = num(userPBike, "Id");
            if (mBikes.values().stream().anyMatch(b -> num(b, "RefUserPBikeId") == id)) {
                throw fail("UserPBikeLinkedWithOtherBike");
            }
        }
        return num(userPBike, "Id");
    }

    /**
     * Removes a UserPBike; the bikes that held it are left without a PBike.
     */
    private void unlink(int userPBikeId) {
        mUserPBikes.remove(userPBikeId);
        mBikes.values().stream().filter(b -> num(b, "RefUserPBikeId") == userPBikeId).forEach(b -> b.addProperty("RefUserPBikeId", -1));
    }

    private static void checkBikeName(JsonObject bike) {
        if (str(bike, "Name") == null || str(bike, "Name").trim().isEmpty()) {
            throw fail("InvalidBikeNameValue");
        }
    }

    /**
     * Copies the body's values onto the record; the photo only when UsePhoto is 1.
     */
    private static void update(JsonObject record, JsonObject body) {
        for (Map.Entry<String, JsonElement> entry : body.entrySet()) {
            if (!entry.getKey().equals("UsePhoto") && (!entry.getKey().equals("Base64Photo") || num(body, "UsePhoto") == 1)) {
                record.add(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * ServiceManager sends the alarm's active flag negated, as SentCommandsToDevice.
     */
    private static void setAlarm(JsonObject alarm, JsonObject body) {
        alarm.addProperty("Sensitivity", num(body, "Sensitivity"));
        alarm.addProperty("WarningTime", num(body, "WarningTime"));
        alarm.addProperty("Active", num(body, "SentCommandsToDevice") == 0 ? 1 : 0);
    }

    private JsonObject alarm(String user, int alarmId) {
        JsonObject alarm = mAlarms.get(alarmId);
        if (alarm == null || !user.equals(alarmOwner(alarm))) {
            throw fail("UserPBikeAlarmNotExists");
        }
        return alarm;
    }

    private String alarmOwner(JsonObject alarm) {
        return alarm == null ? null : str(mUserPBikes.get(num(alarm, "RefUserPBikeId")), "RefUserId");
    }

    /**
     * Replaces an alarm's contacts with the given user ids.
     */
    private void setAlarmContacts(int alarmId, JsonArray userIds) {
        List<String> ids = new ArrayList<>();
        for (JsonElement e : userIds == null ? new JsonArray() : userIds) {
            ids.add(found(mUsers, e.getAsString(), "UserNotExists").get("Id").getAsString());
        }
        mAlarmContacts.removeIf(c -> num(c, "RefUserPBikeAlarmId") == alarmId);
        for (String id : ids) {
            mAlarmContacts.add(obj("Id", mNextId++, "RefUserPBikeAlarmId", alarmId, "RefUserId", id));
        }
    }

    private JsonArray alarmContacts(int alarmId) {
        return array(mAlarmContacts.stream().filter(c -> num(c, "RefUserPBikeAlarmId") == alarmId));
    }

    private JsonObject notification(String to, JsonObject alarm, String from, int sentId) {
        JsonObject notification = obj("Id", mNextId++, "RefUserId", to, "RefUserPBikeId", num(alarm, "RefUserPBikeId"),
                "RefUserPBikeAlarmId", num(alarm, "Id"), "RefUserPBikeAlarmTypeId", str(alarm, "RefUserPBikeAlarmTypeId"),
                "CreationDate", now(), "SentDate", now(), "RefNotificationUserId", from, "RefUserNotificationId", sentId);
        mNotifications.put(num(notification, "Id"), notification);
        return notification;
    }

    private JsonArray positions(Req r, int sinceId, boolean latestFirst) {
        int userPBikeId = num(mine(mUserPBikes, r.queryInt("userPBikeId"), r.user, "UserPBikeNotExists"), "Id");
        List<JsonObject> list = mPositions.stream()
                .filter(p -> num(p, "RefUserPBikeId") == userPBikeId && num(p, "Id") > sinceId).collect(Collectors.toList());
        if (latestFirst) {
            Collections.reverse(list);
        }
        return array(list.stream().skip((long) r.queryInt("page") * r.queryInt("registers")).limit(r.queryInt("registers")));
    }

    private JsonObject lastPosition(int userPBikeId) {
        return mPositions.stream().filter(p -> num(p, "RefUserPBikeId") == userPBikeId).reduce((a, b) -> b).orElse(null);
    }

    private Stream<JsonObject> firmware() {
        List<JsonObject> list = new ArrayList<>();
        mData.getAsJsonArray("Firmware").forEach(f -> list.add(f.getAsJsonObject()));
        return list.stream();
    }

    private JsonObject userOut(JsonObject user) {
        JsonObject out = user.deepCopy();
        out.remove("Password");
        out.remove("Base64Photo");
        return out;
    }

    private JsonObject bikeOut(JsonObject bike) {
        JsonObject out = bike.deepCopy();
        out.remove("Base64Photo");
        JsonObject userPBike = mUserPBikes.get(num(bike, "RefUserPBikeId"));
        out.add("RefUserPBike", userPBike == null ? null : userPBikeOut(userPBike));
        return out;
    }

    private JsonObject userPBikeOut(JsonObject userPBike) {
        JsonObject out = userPBike.deepCopy();
        out.add("RefPBike", mPBikes.get(str(userPBike, "RefPBikeCCID")));
        out.add("RefPBikeUserPosition", lastPosition(num(userPBike, "Id")));
        return out;
    }

    /**
     * Decrypts a value that helper/CryptoHelper encrypted; any other value is returned as it is.
     */
    private static String plain(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] data = new AES256JNCryptor().decryptData(Base64.getMimeDecoder().decode(value),
                    System.getProperty("pbike.stub.cryptoPassword", "CHANGEME").toCharArray());
            return new String(data, UTF_8);
        } catch (Exception e) {
            return value;
        }
    }

    private static <K> JsonObject found(Map<K, JsonObject> map, K key, String error) {
        JsonObject record = map.get(key);
        if (record == null) {
            throw fail(error);
        }
        return record;
    }

    /**
     * The record with this id, if the user owns it (RefUserId).
     */
    private static JsonObject mine(Map<Integer, JsonObject> map, int id, String user, String error) {
        JsonObject record = map.get(id);
        if (record == null || !user.equals(str(record, "RefUserId"))) {
            throw fail(error);
        }
        return record;
    }

    private static boolean matches(JsonObject filter, JsonObject user, String filterKey, String userKey) {
        String value = str(filter, filterKey);
        return value == null || value.isEmpty() || value.equalsIgnoreCase(str(user, userKey));
    }

    private static Fail fail(String key) {
        return new Fail(key, key);
    }

    private static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(DATE);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int num(JsonObject o, String key) {
        return o.get(key).getAsInt();
    }

    private static JsonArray array(Stream<JsonObject> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    /**
     * A JSON object from name and value pairs; a null value leaves its name out of the output.
     */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.add((String) pairs[i], pairs[i + 1] == null ? null : GSON.toJsonTree(pairs[i + 1]));
        }
        return o;
    }
}
