/*
 * Stand-in for the app's HTTPS server at https://<default_domain> (localhost, port 443): status page,
 * pre-provisioning and strong password, enrolment (provisioning XML with a certificate and key issued
 * by the test root CA), update document, phonebook blob, file store (p2p.php), push ping
 * (mobileapi.php) and key server (/v2/certs/, /v2/keys/, /v2/sbox/). Written from the requests the
 * app sends and the response forms its code reads. Started by stubs/servers.sh.
 *
 * Usage: java -jar stub-server-1.0.jar STUBS_DIR [STATE_DIR] [PORT]
 * STUBS_DIR holds users.txt and certs/; STATE_DIR (default STUBS_DIR/server/target/state) holds
 * users/<name>/{strong_ha1,cert.pem,key.pem,keys.json,sboxes}, files/<id>, phonebook.version and, once an
 * administrator publishes a build, update.properties (app_version, config_version, compatibility_version;
 * each one missing keeps its default below).
 *
 * Credentials: a user authenticates with the password from users.txt, which is also the token of the
 * forgot-password flow, or with the strong password whose HA1 was last posted as "stronghash".
 */
package com.selreto.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public class StubServer {
    /** default_domain: the SIP/XMPP domain and the digest realm. */
    static final String DOMAIN = "localhost";
    /** Default version of the app build offered in the update document (the app compares with 3.9.5). */
    static final String APP_VERSION = "3.9.5";
    /** Size of that build (files/softphone.apk), which the update and network health jobs download. */
    static final int APP_SIZE = 2_000_000;
    /** Default version of the provisioning template written by configXml below. */
    static final int CONFIG_VERSION = 1;
    static final int COMPATIBILITY_VERSION = 3009005;
    static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

    private final Map<String, String[]> mUsers = new LinkedHashMap<>();
    private final Path mState;
    private final X509Certificate mRootCa;
    private final PrivateKey mRootKey;
    private final String mRootCaPem;
    private final SSLContext mSslContext;
    private final Set<String> mNonces = ConcurrentHashMap.newKeySet();
    private final SecureRandom mRandom = new SecureRandom();

    public static void main(String[] args) throws Exception {
        Path stubs = Paths.get(args.length > 0 ? args[0] : "stubs");
        Path state = args.length > 1 ? Paths.get(args[1]) : stubs.resolve("server/target/state");
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        new StubServer(stubs, state).start(port);
    }

    StubServer(Path stubs, Path state) throws Exception {
        for (String line : Files.readAllLines(stubs.resolve("users.txt"), StandardCharsets.UTF_8)) {
            String[] fields = line.split(";", -1);
            if (fields.length >= 4) {
                mUsers.put(fields[0], fields);
            }
        }
        mState = state;
        Files.createDirectories(mState.resolve("files"));
        Path build = mState.resolve("files").resolve("softphone.apk");
        if (!Files.exists(build)) {
            byte[] data = new byte[APP_SIZE];
            mRandom.nextBytes(data);
            Files.write(build, data);
        }
        Path certs = stubs.resolve("certs");
        mRootCaPem = Files.readString(certs.resolve("rootca.pem"));
        mRootCa = readCert(mRootCaPem);
        mRootKey = readKey(certs.resolve("rootca.key.pem"));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", readKey(certs.resolve("server.key.pem")), "changeit".toCharArray(),
                new Certificate[] {readCert(Files.readString(certs.resolve("server.pem"))), mRootCa});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        mSslContext = SSLContext.getInstance("TLSv1.2");
        mSslContext.init(kmf.getKeyManagers(), null, null);
    }

    void start(int port) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(mSslContext) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters sslParams = mSslContext.getDefaultSSLParameters();
                sslParams.setProtocols(new String[] {"TLSv1.2"});
                params.setSSLParameters(sslParams);
            }
        });
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stub server on port " + port + ", state " + mState.toAbsolutePath());
    }

    private void handle(HttpExchange ex) {
        String user = null;
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/v2/online/status.html")) {
                ex.getResponseHeaders().set("X-ConnMan-Status", "online");
                reply(ex, 200, "text/html", "<html><body>online</body></html>");
                return;
            }
            user = authenticate(ex);
            if (user != null) {
                route(ex, user, method, path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path,
                        new HashSet<>(Arrays.asList(String.valueOf(ex.getRequestURI().getRawQuery()).split("&"))), body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                reply(ex, 500, "text/plain", e.toString());
            } catch (IOException ignored) {
                // the response had already started
            }
        } finally {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + user + " -> " + ex.getResponseCode());
            ex.close();
        }
    }

    private void route(HttpExchange ex, String user, String method, String path, Set<String> query, byte[] body) throws Exception {
        String key = method + " " + path;
        if (key.equals("GET /")) {
            reply(ex, 200, "text/plain", "authenticated as " + user);
        } else if (key.equals("GET /preprovisioning.php")) {
            Map<String, String> app = new LinkedHashMap<>();
            app.put("strong_password", randomPassword());
            reply(ex, 200, "application/xml", configXml(user, app, null));
        } else if (key.equals("POST /preprovisioning.php")) {
            byte[] hash = multipart(ex, body).get("stronghash");
            String ha1 = hash == null ? "" : new String(hash, StandardCharsets.UTF_8).trim().toLowerCase();
            if (!ha1.matches("[0-9a-f]{32}")) {
                reply(ex, 200, "application/json", new JSONObject().put("ERROR", "Missing or malformed stronghash").toString());
                return;
            }
            Files.writeString(userDir(user).resolve("strong_ha1"), ha1);
            reply(ex, 200, "text/plain", "OK");
        } else if (key.equals("GET /update.php") && query.contains("enrol=true")) {
            reply(ex, 200, "application/xml", configXml(user, new LinkedHashMap<>(), enrol(user)));
        } else if (key.equals("GET /update.php") && query.contains("xml=true")) {
            Properties published = published();
            reply(ex, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Updates>"
                    + "<Update><Name>Android Softphone</Name><VersionString>" + published.getProperty("app_version") + "</VersionString><URL>https://"
                    + host(ex) + "/files/softphone.apk</URL></Update>"
                    + "<Update><Name>Softphone Configuration File</Name><VersionNumber>" + published.getProperty("config_version") + "</VersionNumber></Update>"
                    + "<Update><Name>Phonebook</Name><VersionNumber>" + phonebookVersion() + "</VersionNumber></Update></Updates>");
        } else if (key.equals("GET /update.php") && query.contains("phonebook=true")) {
            reply(ex, 200, "application/octet-stream", phonebook());
        } else if (key.equals("POST /p2p.php")) {
            byte[] data = multipart(ex, body).get("filename");
            if (data == null) {
                reply(ex, 400, "text/plain", "no filename part");
                return;
            }
            String id = randomHex(16);
            Files.write(mState.resolve("files").resolve(id), data);
            reply(ex, 200, "text/plain", "https://" + host(ex) + "/files/" + id);
        } else if (method.equals("GET") && path.matches("/files/\\w[\\w.-]*") && Files.isRegularFile(mState.resolve(path.substring(1)))) {
            reply(ex, 200, "application/octet-stream", Files.readAllBytes(mState.resolve(path.substring(1))));
        } else if (key.equals("POST /mobileapi.php")) {
            // No push service is reachable from here, so an accepted ping sends no push.
            boolean ping = "pushPing".equals(new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("method"));
            reply(ex, 200, "application/json", (ping ? new JSONObject().put("Result", 1)
                    : new JSONObject().put("Result", 0).put("Message", "Unknown method")).toString());
        } else if (key.equals("PUT /v2/certs")) {
            X509Certificate cert = storeCert(user, new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("cert"));
            reply(ex, 200, "application/json", new JSONObject().put("user", user).put("certSerialNo", cert.getSerialNumber().toString(16)).toString());
        } else if (key.equals("POST /v2/certs")) {
            JSONObject result = new JSONObject();
            for (String asked : askedUsers(body)) {
                Path pem = userFile(asked, "cert.pem");
                if (pem != null && Files.exists(pem)) {
                    result.put(asked, Files.readString(pem));
                }
            }
            reply(ex, 200, "application/json", result.toString());
        } else if (key.equals("PUT /v2/keys")) {
            JSONObject keys = new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (keys.has("cert")) {
                storeCert(user, keys.getString("cert"));
            }
            JSONObject stored = new JSONObject().put("identityKey", keys.getString("identityKey"))
                    .put("signedPreKey", keys.getJSONObject("signedPreKey")).put("preKeys", keys.getJSONArray("preKeys"));
            Files.writeString(userDir(user).resolve("keys.json"), stored.toString());
            reply(ex, 200, "application/json", new JSONObject().put("user", user).put("preKeys", stored.getJSONArray("preKeys").length()).toString());
        } else if (key.equals("GET /v2/keys") || key.equals("POST /v2/keys")) {
            String asked = method.equals("GET") ? user : new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("user");
            JSONObject bundle = takeKeys(asked);
            if (bundle == null) {
                reply(ex, 404, "application/json", new JSONObject().put("ERROR", "No keys for " + asked).toString());
            } else {
                reply(ex, 200, "application/json", bundle.toString());
            }
        } else if (key.equals("POST /v2/sbox")) {
            Set<String> common = sboxes(user);
            for (String asked : askedUsers(body)) {
                Path file = userFile(asked, "sboxes");
                if (file == null) {
                    reply(ex, 404, "application/json", new JSONObject().put("ERROR", "Unknown user " + asked).toString());
                    return;
                }
                common.retainAll(sboxes(username(asked)));
            }
            reply(ex, 200, "application/json", new JSONObject().put("sbox_id", common.isEmpty() ? "" : common.iterator().next()).toString());
        } else {
            reply(ex, 404, "text/plain", "Not found");
        }
    }

    /** Checks the Digest Authorization header (MD5, qop=auth); answers 401 with a challenge and returns null if it fails. */
    private String authenticate(HttpExchange ex) throws Exception {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        Map<String, String> auth = new HashMap<>();
        if (header != null && header.regionMatches(true, 0, "Digest ", 0, 7)) {
            Matcher m = PARAM.matcher(header.substring(7));
            while (m.find()) {
                auth.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
            }
        }
        String user = auth.get("username");
        boolean stale = false;
        if (user != null && mUsers.containsKey(user) && auth.get("response") != null) {
            if (!mNonces.contains(auth.get("nonce"))) {
                stale = true;
            } else {
                String ha2 = md5(ex.getRequestMethod() + ":" + auth.get("uri"));
                for (String ha1 : ha1s(user)) {
                    String expected = md5(ha1 + ":" + auth.get("nonce") + ":" + auth.get("nc") + ":" + auth.get("cnonce") + ":" + auth.get("qop") + ":" + ha2);
                    if (expected.equals(auth.get("response"))) {
                        return user;
                    }
                }
            }
        }
        String nonce = randomHex(16);
        mNonces.add(nonce);
        ex.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"" + DOMAIN + "\", qop=\"auth\", algorithm=MD5, nonce=\""
                + nonce + "\"" + (stale ? ", stale=true" : ""));
        reply(ex, 401, "text/plain", "Unauthorized");
        return null;
    }

    private List<String> ha1s(String user) throws Exception {
        List<String> result = new ArrayList<>();
        result.add(md5(user + ":" + DOMAIN + ":" + mUsers.get(user)[1]));
        Path strong = userDir(user).resolve("strong_ha1");
        if (Files.exists(strong)) {
            result.add(Files.readString(strong).trim());
        }
        return result;
    }

    /** Issues a new key pair and certificate for the user from the root CA, stores both, returns the [certificates] section. */
    private synchronized Map<String, String> enrol(String user) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X509Certificate cert = issue(user, keyPair.getPublic());
        String certPem = pem("CERTIFICATE", cert.getEncoded());
        String keyPem = pem("PRIVATE KEY", keyPair.getPrivate().getEncoded());
        Files.writeString(userDir(user).resolve("cert.pem"), certPem);
        Files.writeString(userDir(user).resolve("key.pem"), keyPem);
        Map<String, String> section = new LinkedHashMap<>();
        section.put("root_ca", mRootCaPem);
        section.put("client_cert", certPem);
        section.put("client_key", keyPem);
        return section;
    }

    private X509Certificate issue(String user, PublicKey key) throws Exception {
        long now = System.currentTimeMillis();
        Date notAfter = new Date(Math.min(now + 10 * 365L * 86400000L, mRootCa.getNotAfter().getTime()));
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(mRootCa, new BigInteger(64, mRandom),
                new Date(now - 86400000L), notAfter, new X500Name("CN=" + user), key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
        builder.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(mRootCa));
        // The SIP URI and the XMPP address (id-on-xmppAddr) of the user.
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                new GeneralName(GeneralName.uniformResourceIdentifier, "sip:" + user + "@" + DOMAIN),
                new GeneralName(GeneralName.otherName, new OtherName(new ASN1ObjectIdentifier("1.3.6.1.5.5.7.8.5"),
                        new DERUTF8String(user + "@" + DOMAIN)))}));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(mRootKey)));
    }

    /** Stores a published certificate (PEM, possibly without line breaks) as the user's current one; the server holds no key for it. */
    private synchronized X509Certificate storeCert(String user, String pemText) throws Exception {
        X509Certificate cert = readCert(pemText);
        Files.writeString(userDir(user).resolve("cert.pem"), pem("CERTIFICATE", cert.getEncoded()));
        Files.deleteIfExists(userDir(user).resolve("key.pem"));
        return cert;
    }

    /** The asked user's identity key and signed pre-key, with one pre-key taken off the stored list. */
    private synchronized JSONObject takeKeys(String asked) throws Exception {
        Path file = userFile(asked, "keys.json");
        if (file == null || !Files.exists(file)) {
            return null;
        }
        JSONObject stored = new JSONObject(Files.readString(file));
        JSONObject bundle = new JSONObject().put("user", asked).put("identityKey", stored.getString("identityKey"))
                .put("signedPreKey", stored.getJSONObject("signedPreKey"));
        JSONArray preKeys = stored.getJSONArray("preKeys");
        if (!preKeys.isEmpty()) {
            bundle.put("preKey", preKeys.remove(0));
            Files.writeString(file, stored.toString());
        }
        return bundle;
    }

    /** The versions of state/update.properties, the defaults for those it lacks. */
    private Properties published() throws IOException {
        Properties defaults = new Properties();
        defaults.setProperty("app_version", APP_VERSION);
        defaults.setProperty("config_version", String.valueOf(CONFIG_VERSION));
        defaults.setProperty("compatibility_version", String.valueOf(COMPATIBILITY_VERSION));
        Properties published = new Properties(defaults);
        Path file = mState.resolve("update.properties");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                published.load(reader);
            }
        }
        return published;
    }

    private String configXml(String user, Map<String, String> app, Map<String, String> certificates) throws IOException {
        Map<String, Map<String, String>> sections = new LinkedHashMap<>();
        sections.put("proxy_0", entries("reg_identity", "sip:" + user + "@" + DOMAIN, "reg_proxy", "<sip:" + DOMAIN + ";transport=tls>",
                "reg_sendregister", "1", "reg_expires", "3600"));
        sections.put("auth_info_0", entries("username", user, "domain", DOMAIN, "realm", DOMAIN));
        String compatibility = published().getProperty("compatibility_version");
        app.put("current_compatibility_version", compatibility);
        app.put("highest_compatibility_version", compatibility);
        sections.put("app", app);
        if (certificates != null) {
            sections.put("certificates", certificates);
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config xmlns=\"http://www.linphone.org/xsds/lpconfig.xsd\">\n");
        sections.forEach((name, entries) -> {
            xml.append("  <section name=\"").append(name).append("\">\n");
            entries.forEach((k, v) -> xml.append("    <entry name=\"").append(k).append("\">").append(escape(v)).append("</entry>\n"));
            xml.append("  </section>\n");
        });
        return xml.append("</config>\n").toString();
    }

    private static Map<String, String> entries(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** One line per user: x;USER;FULL NAME;DEVICE TYPE;BASE64(PEM of the user's current certificate, or empty). */
    private byte[] phonebook() throws IOException {
        StringBuilder blob = new StringBuilder();
        for (String[] u : mUsers.values()) {
            Path pem = userDir(u[0]).resolve("cert.pem");
            String cert = Files.exists(pem) ? Base64.getEncoder().encodeToString(Files.readAllBytes(pem)) : "";
            blob.append("x;").append(u[0]).append(';').append(u[2]).append(';').append(u[3]).append(';').append(cert).append('\n');
        }
        return blob.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Counts up each time the phonebook blob differs from the one the last version was given for. */
    private synchronized int phonebookVersion() throws Exception {
        String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(phonebook()));
        Path file = mState.resolve("phonebook.version");
        String[] version = Files.exists(file) ? Files.readString(file).split(" ") : new String[] {"0", ""};
        if (!version[1].equals(hash)) {
            version = new String[] {String.valueOf(Integer.parseInt(version[0]) + 1), hash};
            Files.writeString(file, version[0] + " " + version[1]);
        }
        return Integer.parseInt(version[0]);
    }

    /** S-box ids the user may use: users/NAME/sboxes, one per line (none: the standard cipher). */
    private Set<String> sboxes(String user) throws IOException {
        Path file = userDir(user).resolve("sboxes");
        Set<String> ids = new TreeSet<>();
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file)) {
                if (!line.isBlank()) {
                    ids.add(line.trim());
                }
            }
        }
        return ids;
    }

    private static List<String> askedUsers(byte[] body) {
        List<String> result = new ArrayList<>();
        JSONArray users = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (!users.isNull(i)) {
                result.add(users.getString(i));
            }
        }
        return result;
    }

    /** "alice", "alice@localhost" and "sip:alice@localhost" all name alice; null if not a user. */
    private String username(String asked) {
        String name = asked.startsWith("sip:") ? asked.substring(4) : asked;
        name = name.contains("@") ? name.substring(0, name.indexOf('@')) : name;
        return mUsers.containsKey(name) ? name : null;
    }

    private Path userFile(String asked, String file) throws IOException {
        String name = username(asked);
        return name == null ? null : userDir(name).resolve(file);
    }

    private Path userDir(String user) throws IOException {
        return Files.createDirectories(mState.resolve("users").resolve(user));
    }

    /** Parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipart(HttpExchange ex, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) {
            return parts;
        }
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0 && pos + delimiter.length + 2 <= data.length && data[pos + delimiter.length] != '-') {
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos + delimiter.length);
            int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd + 4);
            if (next < 0) {
                break;
            }
            Matcher name = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"").matcher(
                    new String(data, pos + delimiter.length, headersEnd - pos - delimiter.length, StandardCharsets.UTF_8));
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(data, headersEnd + 4, next));
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        reply(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
    }

    private static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null || host.isEmpty() ? DOMAIN : host;
    }

    private static X509Certificate readCert(String pemText) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pemBody(pemText)));
    }

    private static PrivateKey readKey(Path file) throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pemBody(Files.readString(file))));
    }

    /** DER inside a PEM text; also takes the app's form (no line break after BEGIN, literal "\n" sequences). */
    private static byte[] pemBody(String pemText) {
        return Base64.getMimeDecoder().decode(pemText.replaceAll("-----(BEGIN|END) [A-Z ]+-----", "").replace("\\n", ""));
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        mRandom.nextBytes(data);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, data));
    }

    private String randomPassword() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            password.append(chars.charAt(mRandom.nextInt(chars.length())));
        }
        return password.toString();
    }
}
