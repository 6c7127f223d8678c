package com.valvirex.iidcontrolbase.stubs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valvirex.iidcontrolbase.model.WebDataModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

/**
 * STAND-IN for the maker's web service, for the tests and the start example: it is not the real
 * service. A small HTTP server on this machine (the JDK's com.sun.net.httpserver, bound to
 * 127.0.0.1 on a free port) that answers the requests model/WebDataModel makes, in the reply
 * shapes its request classes (data/AppBridgeRequestData, data/DirectFileRequestData) and their
 * listeners parse. Start it, point the app at it with {@link #applyTo(Context)} (which sets
 * WebDataModel's service setting to {@link #getBaseUrl()}), and stop it at the end.
 *
 * <h2>Requests</h2>
 * POST /appBridge3.php with a form-encoded body, or a multipart body (boundary from the
 * Content-Type header) whose "fileSent" part is the file being uploaded; the "command" field
 * names the call. GET /gauges/&lt;name&gt; serves a gauge pack as it is.
 *
 * <h2>Replies to POST</h2>
 * "&lt;command&gt;|||GOOD|||&lt;payload&gt;" or "&lt;command&gt;|||FAIL|||&lt;message&gt;|||&lt;French
 * message&gt;". Definition files: "requestFile|||GOOD|||&lt;CRC-32 in decimal&gt;|||&lt;file
 * text&gt;". Binary files (getDBFile, imageFileData, appLogDownload): a 50-byte header
 * ("&lt;command&gt;|||GOOD|||&lt;CRC-32&gt;|||" for the database, "&lt;command&gt;|||GOOD" otherwise,
 * padded with spaces) followed by the file's bytes. Every reply carries its Content-Length, which
 * WebDataModel needs to size the reply.
 *
 * <h2>Data folder</h2> (default stubs/webdata, relative to the working directory)
 * <ul>
 * <li>files/&lt;name&gt;: the vehicle definition files (requestFile by name). A language file asked
 * for as "&lt;label&gt;_&lt;file&gt;_&lt;build&gt;.xml" that is not there is served from
 * "text_&lt;file&gt;_&lt;build&gt;.xml", the app's language label being a resource text.</li>
 * <li>db/&lt;version&gt;.sql: the definition database of each version, built into an SQLite file at
 * {@link #start()} (statements end with ';' at the end of a line; lines starting with "--" are
 * comments) and served by getDBFile. Building needs Android's SQLite, that is Robolectric.</li>
 * <li>images/&lt;name&gt;: images (imageFileData). gauges/&lt;name&gt;: gauge packs (GET). Both
 * folders are optional (this vehicle has neither).</li>
 * <li>appUpdate.xml: the notice file, the reply to appMobileDeviceUpdate.</li>
 * <li>users.txt: the accounts, one per line "uid|userName|password|firstName|lastName|email"
 * ('#' starts a comment line).</li>
 * <li>vendors.txt: the reply to requestVendors ("name|id??name|id").</li>
 * <li>gauges.xml (optional): the reply to appGetGaugeList.</li>
 * </ul>
 *
 * <h2>The vehicle of the data folder</h2>
 * One vehicle (platform "SX", VINs starting 1XS or 2XS). The tool's file versions (GAP 0x08) name
 * firmware 101/1, ECUs 102/1, menu 103/1, live values and IO 104/1 and CCF 105/1; the menu names
 * the task file 106/1 and database version 1 (build 1), and its language text is text_103_1.xml.
 * The menu's top level starts at element 0 (menu tree offset 0) and its elements 0 to 30 must be
 * reported as shown (GAP 0x0a). ECU 0 is the ECM, ECU 1 the TCM.
 *
 * <h2>What it does</h2>
 * Uploads are stored in {@link #getUploadDir()} (a folder under the system temp dir), one folder
 * "&lt;id&gt;_&lt;command&gt;" each with fields.properties and, for multipart uploads, fileSent.data;
 * {@link #getUploads(String)} reads them back. Accounts: registration, confirmation code, login,
 * tool binding, forgotten user name and password and settings work on the accounts of users.txt
 * (changes live in memory only); codes that the real service would e-mail are kept for
 * {@link #getSentCode(int)}. Every licence call is refused. Any other command gets the FAIL
 * reply.
 */
public class WebServiceStandIn {
    private static final int BINARY_HEADER_LENGTH = 50;

    /**
     * Calls answered with the upload stored and its id as payload.
     */
    private static final Set<String> UPLOAD_COMMANDS = Set.of("appUploadFaults", "appUploadCCF",
            "appUploadCarAssemblies", "appEcuInfoUpload", "cloudProcessUpload", "cloudLogUpload",
            "sublogUpload");

    /**
     * Licence calls refused with the FAIL reply (the others refuse in their own shape, see
     * {@link #dispatch}).
     */
    private static final Set<String> REFUSED_LICENCE_COMMANDS = Set.of("appUserLicenses",
            "appLicenseInfo", "appActivatedLicense", "appActivateLicense", "appUpgradeLicense",
            "appLicenseUpgradesList", "appLiveReflashGetFile");

    private final File dataDir;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Tool> tools = new HashMap<>();
    private final Map<Integer, String> sentCodes = new HashMap<>();
    private final Map<Integer, File> databases = new HashMap<>();
    private final List<Upload> uploads = new ArrayList<>();
    private final List<String> receivedCommands = new ArrayList<>();
    private final Random random = new Random();
    private HttpServer server;
    private ExecutorService executor;
    private File workDir;
    private File uploadDir;
    private int nextUploadId = 1;
    private int nextToolId = 1;

    /**
     * A stand-in serving the data folder stubs/webdata of the working directory.
     */
    public WebServiceStandIn() {
        this(new File("stubs/webdata"));
    }

    /**
     * A stand-in serving the given data folder.
     */
    public WebServiceStandIn(File dataDir) {
        this.dataDir = dataDir;
    }

    //=========================================================================================
    //
    //		Starting and stopping
    //
    //=========================================================================================

    /**
     * Reads the accounts, builds the databases, makes the upload folder and starts serving on a
     * free port of 127.0.0.1.
     */
    public synchronized void start() throws IOException {
        workDir = Files.createTempDirectory("web-stand-in").toFile();
        uploadDir = new File(workDir, "uploads");
        if (!uploadDir.mkdirs()) {
            throw new IOException("Cannot make " + uploadDir);
        }
        readUsers();
        buildDatabases();

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Stops serving. The stored uploads stay in the upload folder.
     */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * The port the stand-in listens on.
     */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The address to give WebDataModel's service setting, e.g. "http://127.0.0.1:40123".
     */
    public String getBaseUrl() {
        return String.format(Locale.CANADA, "http://127.0.0.1:%d", getPort());
    }

    /**
     * Points the app at this stand-in: sets WebDataModel's service setting to {@link #getBaseUrl()}.
     */
    public void applyTo(Context context) {
        context.getSharedPreferences(WebDataModel.SERVICE_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(WebDataModel.SERVICE_BASE_KEY, getBaseUrl()).commit();
    }

    //=========================================================================================
    //
    //		What a run can read back
    //
    //=========================================================================================

    /**
     * The folder the uploads are stored in.
     */
    public File getUploadDir() {
        return uploadDir;
    }

    /**
     * Every upload received, oldest first.
     */
    public synchronized List<Upload> getUploads() {
        return new ArrayList<>(uploads);
    }

    /**
     * The uploads received for one command, oldest first.
     */
    public synchronized List<Upload> getUploads(String command) {
        List<Upload> result = new ArrayList<>();
        for (Upload upload : uploads) {
            if (upload.getCommand().equals(command)) {
                result.add(upload);
            }
        }
        return result;
    }

    /**
     * The commands received, in order.
     */
    public synchronized List<String> getReceivedCommands() {
        return new ArrayList<>(receivedCommands);
    }

    /**
     * The last code the real service would have e-mailed to the user (account confirmation or
     * password reset), or null.
     */
    public synchronized String getSentCode(int uid) {
        return sentCodes.get(uid);
    }

    //=========================================================================================
    //
    //		HTTP
    //
    //=========================================================================================

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("GET") && path.startsWith("/gauges/")) {
                File file = fileIn("gauges", path.substring("/gauges/".length()));
                if (file == null) {
                    send(exchange, 404, "application/octet-stream", new byte[0]);
                } else {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                }
                return;
            }
            if (!exchange.getRequestMethod().equals("POST") || !path.endsWith("/appBridge3.php")) {
                send(exchange, 404, "text/plain; charset=UTF-8", new byte[0]);
                return;
            }

            byte[] body = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> fields = new HashMap<>();
            byte[] fileSent = null;
            if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                fileSent = parseMultipart(body, boundaryOf(contentType), fields);
            } else {
                parseForm(body, fields);
            }

            byte[] reply;
            synchronized (this) {
                reply = dispatch(fields, fileSent);
            }
            send(exchange, 200, "text/plain; charset=UTF-8", reply);
        } finally {
            exchange.close();
        }
    }

    /**
     * Sends the reply with its length (never chunked: WebDataModel sizes the reply from it).
     */
    private static void send(HttpExchange exchange, int status, String contentType, byte[] reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        if (reply.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    /**
     * Reads "a=1&amp;b=2" (URL-encoded UTF-8) into fields.
     */
    static void parseForm(byte[] body, Map<String, String> fields) {
        String text = new String(body, StandardCharsets.US_ASCII);
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static String boundaryOf(String contentType) {
        for (String parameter : contentType.split(";")) {
            String trimmed = parameter.trim();
            if (trimmed.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                String boundary = trimmed.substring("boundary=".length());
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
                return boundary;
            }
        }
        return "";
    }

    /**
     * Reads a multipart/form-data body: the plain parts (UTF-8) go into fields; returns the bytes
     * of the part that has a file name (WebDataModel's "fileSent"), or null when there is none.
     */
    static byte[] parseMultipart(byte[] body, String boundary, Map<String, String> fields) {
        // ISO-8859-1 keeps one char per byte, so positions in the text are positions in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        byte[] file = null;

        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int partStart = start + delimiter.length();
            if (text.startsWith("--", partStart)) {
                break;
            }
            if (text.startsWith("\r\n", partStart)) {
                partStart += 2;
            }
            int next = text.indexOf("\r\n" + delimiter, partStart);
            if (next < 0) {
                break;
            }
            String part = text.substring(partStart, next);
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd >= 0) {
                String headers = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4);
                String name = headerParameter(headers, "name");
                String fileName = headerParameter(headers, "filename");
                if (fileName != null) {
                    file = content.getBytes(StandardCharsets.ISO_8859_1);
                } else if (name != null) {
                    fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
            start = next + 2;
        }
        return file;
    }

    /**
     * The value of name="..." in a part's Content-Disposition header, or null.
     */
    private static String headerParameter(String headers, String parameter) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                continue;
            }
            for (String item : line.split(";")) {
                String trimmed = item.trim();
                if (trimmed.startsWith(parameter + "=")) {
                    String value = trimmed.substring(parameter.length() + 1);
                    if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
                        value = value.substring(1, value.length() - 1);
                    }
                    return value;
                }
            }
        }
        return null;
    }

    //=========================================================================================
    //
    //		Commands
    //
    //=========================================================================================

    private byte[] dispatch(Map<String, String> fields, byte[] fileSent) throws IOException {
        String command = fields.getOrDefault("command", "");
        receivedCommands.add(command);

        if (UPLOAD_COMMANDS.contains(command)) {
            Upload upload = store(command, fields, fileSent);
            return good(command, String.valueOf(upload.getId()));
        }
        if (REFUSED_LICENCE_COMMANDS.contains(command)) {
            return fail(command, "No licence can be given here.", "Aucune licence ne peut être accordée ici.");
        }

        switch (command) {
            // Vehicle definition files
            case "requestFile":
                return definitionFile(fields.getOrDefault("filename", ""));
            case "getDBFile":
                return database(fields.getOrDefault("version", ""));
            case "imageFileData": {
                File file = fileIn("images", fields.getOrDefault("name", ""));
                if (file == null) {
                    return fail(command, "No such image.", "Image introuvable.");
                }
                return binary(command + "|||GOOD", Files.readAllBytes(file.toPath()));
            }
            case "appLogDownload":
                return logDownload(fields.getOrDefault("id", ""));

            // Data answered from the data folder
            case "appMobileDeviceUpdate":
                return dataFile(command, "appUpdate.xml");
            case "requestVendors":
                return dataFile(command, "vendors.txt");
            case "appGetGaugeList":
                return dataFile(command, "gauges.xml");
            case "onlineCheck":
                return good(command, "1");

            // Sign-in stand-in
            case "login":
            case "loginMulti":
                return good(command, String.valueOf(login(fields.get("username"), fields.get("password"))));
            case "requestUserAndToolInfo":
                return good(command, userAndToolInfo(fields));
            case "bindTool":
            case "validToolAuth":
                return good(command, toolAuth(command, fields) ? "YES" : "NO");
            case "appUserRegister":
                return good(command, register(fields));
            case "appValidateConfirmationCode":
                return good(command, validateCode(fields));
            case "appResendCode":
                return good(command, resendCode(fields));
            case "appChangeEmail":
                return good(command, changeEmail(fields));
            case "appForgotUsername":
                return good(command, forgotUsername(fields));
            case "appForgotPassword":
                return good(command, forgotPassword(fields));
            case "appResetPassword":
                return good(command, resetPassword(fields));
            case "appUserSetSettings":
                return good(command, setSettings(fields));

            // Licences and unlock codes are always refused, in the shape each listener reads as
            // a refusal.
            case "appUserCanBeLicensed":
                // An empty body: no licence access.
                return good(command, "");
            case "appLiveReflashFilesAvailable":
                // A status other than "1": no live reflash available.
                return good(command, "0");
            case "appActivation":
                // "0": the activation failed, no unlock code.
                return good(command, "0");

            default:
                return fail(command, "Unknown command " + command + ".", "Commande inconnue " + command + ".");
        }
    }

    private static byte[] good(String command, String payload) {
        return (command + "|||GOOD|||" + payload).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] fail(String command, String message, String messageFrench) {
        return (command + "|||FAIL|||" + message + "|||" + messageFrench).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A binary reply: the header padded with spaces to 50 bytes, then the file's bytes.
     */
    private static byte[] binary(String header, byte[] content) {
        byte[] reply = new byte[BINARY_HEADER_LENGTH + content.length];
        Arrays.fill(reply, 0, BINARY_HEADER_LENGTH, (byte) ' ');
        byte[] headerBytes = header.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(headerBytes, 0, reply, 0, Math.min(headerBytes.length, BINARY_HEADER_LENGTH));
        System.arraycopy(content, 0, reply, BINARY_HEADER_LENGTH, content.length);
        return reply;
    }

    private static long crc32(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue();
    }

    /**
     * A file of a sub-folder of the data folder by plain name, or null when there is none.
     */
    private File fileIn(String folder, String name) {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            return null;
        }
        File file = new File(new File(dataDir, folder), name);
        return file.isFile() ? file : null;
    }

    private byte[] dataFile(String command, String name) throws IOException {
        File file = new File(dataDir, name);
        if (!file.isFile()) {
            return fail(command, "No data.", "Aucune donnée.");
        }
        return good(command, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
    }

    private byte[] definitionFile(String name) throws IOException {
        File file = fileIn("files", name);
        if (file == null) {
            String[] parts = name.split("_");
            if (parts.length == 3) {
                file = fileIn("files", "text_" + parts[1] + "_" + parts[2]);
            }
        }
        if (file == null) {
            return fail("requestFile", "No such file.", "Fichier introuvable.");
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        byte[] head = String.format(Locale.CANADA, "requestFile|||GOOD|||%d|||", crc32(bytes)).getBytes(StandardCharsets.US_ASCII);
        byte[] reply = Arrays.copyOf(head, head.length + bytes.length);
        System.arraycopy(bytes, 0, reply, head.length, bytes.length);
        return reply;
    }

    private byte[] database(String version) throws IOException {
        File file = null;
        try {
            file = databases.get(Integer.parseInt(version.trim()));
        } catch (NumberFormatException e) {
            // no such version
        }
        if (file == null || !file.isFile()) {
            return fail("getDBFile", "No such database.", "Base de données introuvable.");
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        return binary(String.format(Locale.CANADA, "getDBFile|||GOOD|||%d|||", crc32(bytes)), bytes);
    }

    /**
     * Serves an uploaded log (cloudLogUpload) back by the id its upload was given.
     */
    private byte[] logDownload(String id) throws IOException {
        for (Upload upload : uploads) {
            if (upload.getCommand().equals("cloudLogUpload") && String.valueOf(upload.getId()).equals(id.trim())
                    && upload.getFile() != null) {
                return binary("appLogDownload|||GOOD", upload.getFile());
            }
        }
        return fail("appLogDownload", "No such log.", "Journal introuvable.");
    }

    private Upload store(String command, Map<String, String> fields, byte[] fileSent) throws IOException {
        int id = nextUploadId++;
        File folder = new File(uploadDir, String.format(Locale.CANADA, "%d_%s", id, command));
        if (!folder.mkdirs()) {
            throw new IOException("Cannot make " + folder);
        }
        Properties properties = new Properties();
        properties.putAll(fields);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(folder, "fields.properties")), StandardCharsets.UTF_8)) {
            properties.store(out, command);
        }
        if (fileSent != null) {
            Files.write(new File(folder, "fileSent.data").toPath(), fileSent);
        }
        Upload upload = new Upload(id, command, fields, fileSent, folder);
        uploads.add(upload);
        return upload;
    }

    //=========================================================================================
    //
    //		Accounts
    //
    //=========================================================================================

    private void readUsers() throws IOException {
        users.clear();
        File file = new File(dataDir, "users.txt");
        if (!file.isFile()) {
            return;
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            String[] parts = trimmed.split("\\|", -1);
            if (parts.length < 6) {
                continue;
            }
            User user = new User(Integer.parseInt(parts[0].trim()), parts[1], parts[2], parts[3], parts[4], parts[5]);
            user.confirmed = true;
            users.put(user.uid, user);
        }
    }

    private User userNamed(String userName) {
        for (User user : users.values()) {
            if (user.userName.equalsIgnoreCase(userName == null ? "" : userName.trim())) {
                return user;
            }
        }
        return null;
    }

    private User userWithUid(String uid) {
        try {
            return users.get(Integer.parseInt(uid == null ? "" : uid.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The user's uid, -1 for an unknown user name, -2 for a wrong password (the codes
     * WebLoginFragment reads).
     */
    private int login(String userName, String password) {
        User user = userNamed(userName);
        if (user == null) {
            return -1;
        }
        if (!user.password.equals(password)) {
            return -2;
        }
        return user.uid;
    }

    private Tool toolFor(String devSerial) {
        String key = devSerial == null ? "" : devSerial.trim();
        Tool tool = tools.get(key);
        if (tool == null) {
            tool = new Tool(nextToolId++);
            tools.put(key, tool);
        }
        return tool;
    }

    /**
     * The userInfo document CommentListXMLParser reads: the user (when uid names one), the tool
     * (when a serial is given) and the tools the user owns.
     */
    private String userAndToolInfo(Map<String, String> fields) {
        User user = userWithUid(fields.get("uid"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<userInfo>\n");
        if (user != null) {
            xml.append(String.format(Locale.CANADA,
                    "  <user uid=\"%d\" userName=\"%s\" fullName=\"%s\" screenName=\"%s\" firstName=\"%s\" lastName=\"%s\" email=\"%s\" owner=\"0\"/>\n",
                    user.uid, escape(user.userName), escape(user.fullName()), escape(user.userName), escape(user.firstName),
                    escape(user.lastName), escape(user.email)));
        }
        String devSerial = fields.getOrDefault("devSerial", "-1").trim();
        if (!devSerial.isEmpty() && !devSerial.equals("-1")) {
            Tool tool = toolFor(devSerial);
            xml.append(String.format(Locale.CANADA, "  <tool toolId=\"%d\" bound=\"%d\" stolen=\"0\" ownerUid=\"%d\"/>\n",
                    tool.toolId, tool.ownerUid == -1 ? 0 : 1, tool.ownerUid));
        }
        if (user != null) {
            xml.append("  <ownedTools>\n");
            for (Map.Entry<String, Tool> entry : tools.entrySet()) {
                if (entry.getValue().ownerUid == user.uid) {
                    xml.append(String.format(Locale.CANADA, "    <ownedTool toolId=\"%d\" name=\"%s\" devSerial=\"%s\" carSerial=\"0\"/>\n",
                            entry.getValue().toolId, escape("BAS2"), escape(entry.getKey())));
                }
            }
            xml.append("  </ownedTools>\n");
        }
        xml.append("</userInfo>\n");
        return xml.toString();
    }

    /**
     * bindTool binds the tool to the user whose credentials are given; validToolAuth accepts the
     * user when the tool is free or already theirs, and binds it when wantsLock is "1".
     */
    private boolean toolAuth(String command, Map<String, String> fields) {
        int uid = login(fields.get("username"), fields.get("password"));
        if (uid < 0) {
            return false;
        }
        Tool tool = toolFor(fields.get("devSerial"));
        if (command.equals("validToolAuth") && tool.ownerUid != -1 && tool.ownerUid != uid) {
            return false;
        }
        if (command.equals("bindTool") || "1".equals(fields.get("wantsLock"))) {
            tool.ownerUid = uid;
        }
        return true;
    }

    /**
     * "good||uid" or "errors||field$$message||..." (WebRegistrationFragment).
     */
    private String register(Map<String, String> fields) {
        String userName = fields.getOrDefault("user_userName", "").trim();
        String email = fields.getOrDefault("user_email1", "").trim();
        String password = fields.getOrDefault("user_pass1", "");
        List<String> errors = new ArrayList<>();
        if (userName.isEmpty()) {
            errors.add("user_userName$$A user name is needed.");
        } else if (userNamed(userName) != null) {
            errors.add("user_userName$$This user name is taken.");
        }
        if (email.isEmpty() || !email.contains("@")) {
            errors.add("user_email1$$An e-mail address is needed.");
        } else if (!email.equalsIgnoreCase(fields.getOrDefault("user_email2", "").trim())) {
            errors.add("user_email2$$The e-mail addresses differ.");
        }
        if (password.isEmpty()) {
            errors.add("user_pass1$$A password is needed.");
        } else if (!password.equals(fields.getOrDefault("user_pass2", ""))) {
            errors.add("user_pass2$$The passwords differ.");
        }
        if (!errors.isEmpty()) {
            return "errors||" + String.join("||", errors);
        }
        int uid = 1;
        for (int known : users.keySet()) {
            uid = Math.max(uid, known + 1);
        }
        User user = new User(uid, userName, password, fields.getOrDefault("user_firstName", "").trim(),
                fields.getOrDefault("user_lastName", "").trim(), email);
        users.put(uid, user);
        sendCode(user);
        return "good||" + uid;
    }

    private void sendCode(User user) {
        user.code = String.format(Locale.CANADA, "%06d", random.nextInt(1000000));
        sentCodes.put(user.uid, user.code);
    }

    private String validateCode(Map<String, String> fields) {
        User user = userWithUid(fields.get("uid"));
        if (user == null || user.code == null || !user.code.equals(fields.getOrDefault("code", "").trim())) {
            return "FAIL";
        }
        user.confirmed = true;
        user.code = null;
        return "SUCCESS";
    }

    private String resendCode(Map<String, String> fields) {
        User user = userWithUid(fields.get("uid"));
        if (user == null) {
            return "FAIL|Unknown user.";
        }
        sendCode(user);
        return "SUCCESS|" + user.email;
    }

    private String changeEmail(Map<String, String> fields) {
        User user = userWithUid(fields.get("uid"));
        String email = fields.getOrDefault("email1", "").trim();
        if (user == null) {
            return "FAIL|Unknown user.";
        }
        if (email.isEmpty() || !email.contains("@")) {
            return "FAIL|An e-mail address is needed.";
        }
        if (!email.equalsIgnoreCase(fields.getOrDefault("email2", "").trim())) {
            return "FAIL|The e-mail addresses differ.";
        }
        user.email = email;
        if ("1".equals(fields.get("sendConfirmation"))) {
            sendCode(user);
        }
        return "SUCCESS|" + email;
    }

    private String forgotUsername(Map<String, String> fields) {
        String email = fields.getOrDefault("email", "").trim();
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) {
                return "SUCCESS|" + user.email;
            }
        }
        return "FAIL|No account uses this e-mail address.";
    }

    /**
     * "SUCCESS|email|uid", a reset code being sent (ForgotPasswordFragment).
     */
    private String forgotPassword(Map<String, String> fields) {
        User user = userNamed(fields.get("username"));
        if (user == null) {
            return "FAIL|Unknown user name.";
        }
        sendCode(user);
        return "SUCCESS|" + user.email + "|" + user.uid;
    }

    private String resetPassword(Map<String, String> fields) {
        User user = userWithUid(fields.get("uid"));
        String password = fields.getOrDefault("pass1", "");
        if (user == null || user.code == null || !user.code.equals(fields.getOrDefault("code", "").trim())) {
            return "FAIL|The code is wrong.";
        }
        if (password.isEmpty() || !password.equals(fields.getOrDefault("pass2", ""))) {
            return "FAIL|The passwords differ.";
        }
        user.password = password;
        user.code = null;
        return "SUCCESS";
    }

    /**
     * "good" or "errors||field$$message||..." (WebUserSettingsFragment); only form fields are
     * named in errors.
     */
    private String setSettings(Map<String, String> fields) {
        User user = userWithUid(fields.get("uid"));
        if (user == null) {
            return "errors||user_firstName$$Unknown user.";
        }
        List<String> errors = new ArrayList<>();
        String email = fields.getOrDefault("user_email1", user.email).trim();
        if (!email.equalsIgnoreCase(fields.getOrDefault("user_email2", email).trim())) {
            errors.add("user_email2$$The e-mail addresses differ.");
        }
        String password = fields.getOrDefault("user_pass1", "");
        if (!password.isEmpty()) {
            if (!password.equals(fields.getOrDefault("user_pass2", ""))) {
                errors.add("user_pass2$$The passwords differ.");
            }
            if (!user.password.equals(fields.get("oldpass"))) {
                errors.add("user_pass1$$The current password is wrong.");
            }
        }
        if (!errors.isEmpty()) {
            return "errors||" + String.join("||", errors);
        }
        user.firstName = fields.getOrDefault("user_firstName", user.firstName).trim();
        user.lastName = fields.getOrDefault("user_lastName", user.lastName).trim();
        user.email = email;
        if (!password.isEmpty()) {
            user.password = password;
        }
        return "good";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    //=========================================================================================
    //
    //		Definition databases
    //
    //=========================================================================================

    /**
     * Builds db/&lt;version&gt;.sql into an SQLite file per version with Android's SQLite.
     */
    private void buildDatabases() throws IOException {
        databases.clear();
        File[] scripts = new File(dataDir, "db").listFiles((dir, name) -> name.matches("\\d+\\.sql"));
        if (scripts == null) {
            return;
        }
        for (File script : scripts) {
            int version = Integer.parseInt(script.getName().substring(0, script.getName().length() - 4));
            File target = new File(workDir, version + ".data");
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(target, null);
            try {
                for (String statement : statements(new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8))) {
                    database.execSQL(statement);
                }
            } finally {
                database.close();
            }
            databases.put(version, target);
        }
    }

    /**
     * The statements of a script: each ends with ';' at the end of a line; "--" lines are
     * comments.
     */
    static List<String> statements(String script) {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String line : script.split("\r?\n")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("--") || trimmed.isEmpty()) {
                continue;
            }
            current.append(line).append('\n');
            if (trimmed.endsWith(";")) {
                String statement = current.toString().trim();
                result.add(statement.substring(0, statement.length() - 1));
                current.setLength(0);
            }
        }
        if (current.toString().trim().length() > 0) {
            result.add(current.toString().trim());
        }
        return result;
    }

    //=========================================================================================
    //
    //		State
    //
    //=========================================================================================

    /**
     * One stored upload: its command, its form fields and the file it carried (null for a
     * form-encoded upload), as stored in its folder.
     */
    public static final class Upload {
        private final int id;
        private final String command;
        private final Map<String, String> fields;
        private final byte[] file;
        private final File folder;

        Upload(int id, String command, Map<String, String> fields, byte[] file, File folder) {
            this.id = id;
            this.command = command;
            this.fields = Collections.unmodifiableMap(new HashMap<>(fields));
            this.file = file;
            this.folder = folder;
        }

        /**
         * The id given in the reply (a log upload's log id).
         */
        public int getId() {
            return id;
        }

        public String getCommand() {
            return command;
        }

        public Map<String, String> getFields() {
            return fields;
        }

        /**
         * The "fileSent" part's bytes, or null.
         */
        public byte[] getFile() {
            return file;
        }

        /**
         * The folder holding fields.properties and fileSent.data.
         */
        public File getFolder() {
            return folder;
        }
    }

    private static final class User {
        final int uid;
        final String userName;
        String password;
        String firstName;
        String lastName;
        String email;
        boolean confirmed;
        String code;

        User(int uid, String userName, String password, String firstName, String lastName, String email) {
            this.uid = uid;
            this.userName = userName;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
        }

        String fullName() {
            return (firstName + " " + lastName).trim();
        }
    }

    private static final class Tool {
        final int toolId;
        int ownerUid = -1;

        Tool(int toolId) {
            this.toolId = toolId;
        }
    }
}
