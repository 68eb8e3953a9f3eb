/*
 * Stand-in for the app's backend server, which cannot be had. It serves the /Sun/Vision/... API
 * that the app calls on https://localhost (AppConfig.host) from the data file
 * stubs/server/data/backend.json, and the files that the data points at under /files/...: solid
 * colour images and clips that ffmpeg makes on first request, and the template material zips.
 * Template instructions are kept in the data file as plain ffmpeg arguments and sent encrypted,
 * as the app's AesDecryptor reads them.
 */
package standin.backend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendServer extends Dispatcher {
    /** The protocol's AES key and IV, shared with com.ev.nativec.MainActivity. */
    private static final String KEY = "Tm9ZpL4kQ8wR2xVb", IV = "c7Hn3Jf6Ye1Ua5Ks";
    private static final String PASSWORD = "standin";
    /** Colours of the sample photos in a material, by photo index. */
    private static final String[] PHOTO_COLOURS = {"0xf5e6d3", "0xb3d4f5", "0xd9f5b3"};
    /** Held so that its level stays: MockWebServer logs every request at INFO. */
    private static final Logger LOG = Logger.getLogger(MockWebServer.class.getName());

    private final MockWebServer server = new MockWebServer();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Set<String> failing = ConcurrentHashMap.newKeySet();
    private final Set<String> erring = ConcurrentHashMap.newKeySet();
    private final JSONObject db;
    /** Art and trust store, one directory per JVM so that a restart reuses both. */
    private final File dir;

    private BackendServer(JSONObject db, File dir) {
        this.db = db;
        this.dir = dir;
    }

    /** Starts the server on 127.0.0.1:443 with a certificate for "localhost". */
    public static BackendServer start() throws Exception {
        String dirName = System.getProperty("standin.backend.dir");
        File dir = dirName != null ? new File(dirName) : Files.createTempDirectory("backend-standin").toFile();
        System.setProperty("standin.backend.dir", dir.getPath());
        byte[] data = Files.readAllBytes(new File("stubs/server/data/backend.json").toPath());
        BackendServer backend = new BackendServer(new JSONObject(new String(data, StandardCharsets.UTF_8)), dir);
        HandshakeCertificates certificates = new HandshakeCertificates.Builder()
                .heldCertificate(backend.certificate()).build();
        backend.server.useHttps(certificates.sslSocketFactory(), false);
        backend.server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        backend.server.setDispatcher(backend);
        LOG.setLevel(Level.WARNING);
        backend.server.start(InetAddress.getByName("127.0.0.1"), 443);
        return backend;
    }

    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * The device's part: makes this JVM trust the server's certificate. Must run before any TLS
     * use in the JVM, which fixes its default trust once.
     */
    public void trustThisServer() {
        System.setProperty("javax.net.ssl.trustStore", new File(dir, "localhost.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** Paths with query of the requests received so far, oldest first. */
    public List<String> requests() {
        return requests;
    }

    /**
     * Makes the template lists of this channel fail, or answer again. The connection is closed
     * without an answer: the app's HttpClient reports only such I/O failures as failures.
     */
    public void failChannel(String channelId, boolean fail) {
        if (fail) {
            failing.add(channelId);
        } else {
            failing.remove(channelId);
        }
    }

    /** Makes the template lists of this channel answer with a server error (500, a text page), or answer again. */
    public void errChannel(String channelId, boolean err) {
        if (err) {
            erring.add(channelId);
        } else {
            erring.remove(channelId);
        }
    }

    /** Makes the certificate once per JVM and keeps it, with its key, in the trust store. */
    private HeldCertificate certificate() throws Exception {
        File file = new File(dir, "localhost.p12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (file.exists()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                store.load(in, PASSWORD.toCharArray());
            }
            X509Certificate certificate = (X509Certificate) store.getCertificate("server");
            PrivateKey key = (PrivateKey) store.getKey("server", PASSWORD.toCharArray());
            return new HeldCertificate(new KeyPair(certificate.getPublicKey(), key), certificate);
        }
        HeldCertificate held = new HeldCertificate.Builder().commonName("localhost")
                .addSubjectAlternativeName("localhost").duration(30, TimeUnit.DAYS).build();
        store.load(null, null);
        store.setKeyEntry("server", held.keyPair().getPrivate(), PASSWORD.toCharArray(),
                new X509Certificate[]{held.certificate()});
        store.setCertificateEntry("localhost", held.certificate());
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, PASSWORD.toCharArray());
        }
        return held;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        requests.add(request.getPath());
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        try {
            if (path.startsWith("/files/")) {
                return file(path.substring("/files/".length()));
            }
            JSONObject data = new JSONObject();
            switch (path) {
                case "/Sun/Vision/video_template_list":
                case "/Sun/Vision/channel_template_list": {
                    String channelId = url.queryParameter("channel_id");
                    if (channelId == null) {
                        channelId = db.getJSONArray("channels").getJSONObject(0).getString("id");
                    }
                    if (failing.contains(channelId)) {
                        return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                    }
                    if (erring.contains(channelId)) {
                        return new MockResponse().setResponseCode(500).setBody("Internal Server Error");
                    }
                    List<JSONObject> all = new ArrayList<>();
                    JSONArray templates = db.getJSONArray("templates");
                    for (int i = 0; i < templates.length(); i++) {
                        if (channelId.equals(templates.getJSONObject(i).getString("channel_id"))) {
                            all.add(templates.getJSONObject(i));
                        }
                    }
                    // The home list is paged; the camera's list is the whole channel.
                    String pageNo = url.queryParameter("pageNo");
                    int size = path.endsWith("video_template_list") ? db.getInt("page_size") : all.size();
                    int from = Math.min((pageNo == null ? 0 : Integer.parseInt(pageNo) - 1) * size, all.size());
                    int to = Math.min(from + size, all.size());
                    JSONArray page = new JSONArray();
                    for (JSONObject template : all.subList(from, to)) {
                        page.put(served(template));
                    }
                    data.put("channels", db.getJSONArray("channels")).put("templates", page)
                            .put("hasMore", to < all.size());
                    break;
                }
                case "/Sun/Vision/get_template_allinfo": {
                    JSONObject template = template(url.queryParameter("template_id"));
                    if (template == null) {
                        return new MockResponse().setResponseCode(404);
                    }
                    data.put("template_info", served(template));
                    break;
                }
                case "/Sun/Vision/save_photo_template":
                    data.put("template_id", url.queryParameter("template_id")).put("user_id", url.queryParameter("user_id"));
                    break;
                case "/Sun/Vision/get_init_config":
                    data.put("config_info", db.getJSONObject("config_info"));
                    break;
                case "/Sun/Vision/get_settings_info":
                    data.put("settings_info", db.getJSONObject("settings_info"));
                    break;
                default:
                    return new MockResponse().setResponseCode(404);
            }
            return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                    .setBody(new JSONObject().put("data", data).toString());
        } catch (Exception e) {
            e.printStackTrace();
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    private JSONObject template(String id) throws Exception {
        JSONArray templates = db.getJSONArray("templates");
        for (int i = 0; i < templates.length(); i++) {
            if (templates.getJSONObject(i).getString("id").equals(id)) {
                return templates.getJSONObject(i);
            }
        }
        return null;
    }

    /** The template as sent: without its colour, and with the instruction '#'-joined and encrypted. */
    private static JSONObject served(JSONObject template) throws Exception {
        JSONObject served = new JSONObject(template.toString());
        served.remove("color");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.US_ASCII)));
        String plain = String.join("#", arguments(template.getJSONArray("instruction")));
        served.put("instruction", Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8))));
        return served;
    }

    private static List<String> arguments(JSONArray array) throws Exception {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /** Serves a page of the data file, the watermark, or a template's file named as in the data. */
    private MockResponse file(String name) throws Exception {
        String page = db.getJSONObject("pages").optString(name, null);
        if (page != null) {
            return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(page);
        }
        File file = art(name);
        if (file == null) {
            return new MockResponse().setResponseCode(404);
        }
        String extension = name.substring(name.lastIndexOf('.') + 1);
        List<String> types = Arrays.asList("jpg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "mp4", "video/mp4", "zip", "application/zip");
        Buffer body = new Buffer().write(Files.readAllBytes(file.toPath()));
        return new MockResponse().setHeader("Content-Type", types.get(types.indexOf(extension) + 1)).setBody(body);
    }

    /** Makes the file on its first request and keeps it; null when the name is not known. */
    private synchronized File art(String name) throws Exception {
        File file = new File(dir, name);
        if (file.exists()) {
            return file;
        }
        if (name.equals("watermark.png")) {
            return image(file, "white@0.7", 200, 60);
        }
        String[] parts = name.split("/");
        JSONObject template = parts.length == 2 ? template(parts[0]) : null;
        if (template == null) {
            return null;
        }
        file.getParentFile().mkdirs();
        String colour = template.getString("color").replace("#", "0x");
        // "16:9" is length (height) to width: an upright video; "9:16" a wide one.
        boolean upright = "16:9".equals(template.getString("length_width_ratio"));
        int width = upright ? 360 : 640, height = upright ? 640 : 360;
        switch (parts[1]) {
            case "small.jpg":
            case "dynamic.gif":
                return image(file, colour, width / 2, height / 2);
            case "round.png":
                return image(file, colour, 120, 120);
            case "big.png":
                return image(file, colour + "@0.35", width, height);
            case "stream.mp4":
                Files.copy(new File(material(template, width, height), "hooah_sample.mp4").toPath(), file.toPath());
                return file;
            case "material.zip":
                File folder = material(template, width, height);
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
                    zip.putNextEntry(new ZipEntry(folder.getName() + "/"));
                    for (File entry : folder.listFiles()) {
                        zip.putNextEntry(new ZipEntry(folder.getName() + "/" + entry.getName()));
                        zip.write(Files.readAllBytes(entry.toPath()));
                    }
                }
                return file;
            default:
                return null;
        }
    }

    /**
     * The material folder: the template video and image, one sample photo per photo slot, and
     * hooah_sample.mp4 made by running the template's own instruction on them.
     */
    private File material(JSONObject template, int width, int height) throws Exception {
        String id = template.getString("id");
        File folder = new File(dir, id + "/material/template_" + id);
        File sample = new File(folder, "hooah_sample.mp4");
        if (sample.exists()) {
            return folder;
        }
        folder.mkdirs();
        String colour = template.getString("color").replace("#", "0x");
        ffmpeg("-f", "lavfi", "-i", "color=c=" + colour + ":s=" + width + "x" + height + ":r=25:d=2",
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", new File(folder, "template_video_0.mp4").getPath());
        image(new File(folder, "template_image_0.png"), "white@0.6", width, height / 8);
        JSONArray photos = template.getJSONArray("photo_list_attribute");
        for (int i = 0; i < photos.length(); i++) {
            image(new File(folder, "input_image_" + i + ".jpg"), PHOTO_COLOURS[i % PHOTO_COLOURS.length],
                    photos.getJSONObject(i).getInt("width"), photos.getJSONObject(i).getInt("height"));
        }
        String folderPath = Matcher.quoteReplacement(folder.getPath() + File.separator);
        List<String> command = new ArrayList<>();
        for (String argument : arguments(template.getJSONArray("instruction"))) {
            command.add(argument.replace("{$hooah_mark_0}", art("watermark.png").getPath())
                    .replaceAll("\\{\\$(input_image_\\d+)\\}", folderPath + "$1.jpg")
                    .replaceAll("\\{\\$(template_image_\\d+)\\}", folderPath + "$1.png")
                    .replaceAll("\\{\\$(template_video_\\d+)\\}", folderPath + "$1.mp4"));
        }
        File made = new File(dir, id + "/sample.mp4");
        command.add(made.getPath());
        ffmpeg(command.toArray(new String[0]));
        Files.move(made.toPath(), sample.toPath());
        return folder;
    }

    private static File image(File file, String colour, int width, int height) throws Exception {
        String format = file.getName().endsWith(".png") ? ",format=rgba" : "";
        ffmpeg("-f", "lavfi", "-i", "color=c=" + colour + ":s=" + width + "x" + height + format, "-frames:v", "1", file.getPath());
        return file;
    }

    private static void ffmpeg(String... arguments) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error", "-y"));
        command.addAll(Arrays.asList(arguments));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new Buffer().readFrom(process.getInputStream()).readUtf8();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("ffmpeg failed: " + command + "\n" + output);
        }
    }
}
