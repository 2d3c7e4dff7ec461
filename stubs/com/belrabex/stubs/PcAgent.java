/*
 * Stand-in for the PC agent program (the PC side of the app, which is not available here). It does
 * that program's work on this machine only: a TLS server on a loopback address with a certificate
 * made at start, the pairing link printed for the QR, pairing (pair token checked, the phone's id
 * and public key kept), ping with the PC's entitlement (always the unpaid free plan), single-use
 * challenges, SHA256withECDSA checks of every unlock / lock / sleep over the text the phone signs,
 * the free plan's daily unlock count, heartbeats, and UDP announcements for LAN discovery sent to
 * a loopback address every 3 s. Every 127.x address is this machine, where the app listens on all
 * addresses, so it hears any of them; --announce none sends none, as from a PC on another network.
 * Accepted actions are printed and kept in actions().
 * With --bt-mac and --bt-port the PC also has Bluetooth: its pairing link and ping replies carry
 * bt_mac and bt_uuid, and its RFCOMM service, which on this machine listens on host:bt-port over
 * plain TCP (the phone's side is the launcher's radio stand-in), answers the same frames, several on
 * one connection. Each accepted action and heartbeat is printed with the service that carried it.
 * Frames: one UTF-8 JSON line {"type":..,"payload":{..}} each way; replies have type "RESULT".
 * Run (org.json comes from the test class path): mvn -q test-compile exec:java
 *      -Dexec.classpathScope=test -Dexec.mainClass=com.belrabex.stubs.PcAgent
 *      [-Dexec.args="--host 127.0.0.2 --port 49200 --daily-limit 20 --announce 127.0.0.1
 *      --bt-mac 00:11:22:33:44:55 --bt-port 49203"]
 */
package com.belrabex.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.*;
import javax.net.ssl.*;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PcAgent {
    private static final int DISCOVERY_PORT = 49202;
    /** The app's RFCOMM service UUID. */
    private static final String BT_UUID = "a7f2c9e0-4b8d-4e3a-9c1f-2d6e8f0a1b2c";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String pcId = "pc-" + HexFormat.of().formatHex(bytes(4));
    private final String pairToken = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(18));
    private final String host;
    private final int dailyLimit;
    private final String certSha256;
    private final SSLServerSocket server;
    private final String btMac;
    private final ServerSocket btServer;
    private final DatagramSocket announcer;
    private final InetSocketAddress announceTo;
    private final Map<String, PublicKey> devices = new HashMap<>();
    private final Map<String, String[]> challenges = new HashMap<>();
    private final List<String> actions = Collections.synchronizedList(new ArrayList<>());
    private LocalDate day = LocalDate.now();
    private int unlocksToday;
    private volatile boolean closed;

    public static PcAgent start(String host, int port, int dailyLimit) throws Exception {
        return new PcAgent(host, port, dailyLimit, "127.0.0.1", null, -1);
    }

    /** A PC with Bluetooth too, whose RFCOMM service listens on host:btPort (0: any free port). */
    public static PcAgent start(String host, int port, int dailyLimit, String btMac, int btPort) throws Exception {
        return new PcAgent(host, port, dailyLimit, "127.0.0.1", btMac, btPort);
    }

    private PcAgent(String host, int port, int dailyLimit, String announceTarget, String btMac, int btPort) throws Exception {
        InetAddress bindAddress = InetAddress.getByName(host);
        InetAddress target = announceTarget.equals("none") ? bindAddress : InetAddress.getByName(announceTarget);
        if (!bindAddress.isLoopbackAddress() || !target.isLoopbackAddress()) throw new IllegalArgumentException("loopback addresses only");
        this.host = host;
        this.dailyLimit = dailyLimit;
        // Self-signed EC certificate from the JDK's keytool, loaded from a temporary PKCS12 file.
        String password = HexFormat.of().formatHex(bytes(12));
        Path dir = Files.createTempDirectory("pc-agent");
        Path file = dir.resolve("agent.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "EC", "-groupname", "secp256r1", "-alias", "agent", "-dname", "CN=" + pcId,
                "-validity", "3650", "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", password)
                .redirectErrorStream(true).start();
        String keytoolOutput = new String(keytool.getInputStream().readAllBytes(), UTF_8);
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed: " + keytoolOutput);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) { keyStore.load(in, password.toCharArray()); }
        Files.delete(file);
        Files.delete(dir);
        certSha256 = HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(keyStore.getCertificate("agent").getEncoded()));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        // The first provider's TLS: the JDK's when run alone, Conscrypt when Robolectric put it first.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(port, 50, bindAddress);
        announcer = new DatagramSocket(new InetSocketAddress(bindAddress, 0));
        announceTo = new InetSocketAddress(target, DISCOVERY_PORT);
        this.btMac = btMac;
        btServer = btMac == null ? null : new ServerSocket(btPort, 50, bindAddress);
        daemon(() -> acceptLoop(server, "LAN"));
        if (btServer != null) daemon(() -> acceptLoop(btServer, "Bluetooth"));
        if (!announceTarget.equals("none")) daemon(this::announceLoop);
    }

    /** The link the PC shows as a QR code. */
    public String pairingLink() {
        String d = map("pc_id", pcId, "host", "Stand-in PC", "ips", new JSONArray().put(host),
                "port", server.getLocalPort(), "cert_sha256", certSha256, "pair_token", pairToken,
                "bt_mac", btMac, "bt_uuid", btMac == null ? null : BT_UUID).toString();
        return "belrabex://pair?d=" + Base64.getUrlEncoder().encodeToString(d.getBytes(UTF_8));
    }

    /** Accepted actions in order: "unlock", "LOCK" or "SLEEP". */
    public List<String> actions() {
        synchronized (actions) { return new ArrayList<>(actions); }
    }

    public void close() {
        closed = true;
        announcer.close();
        try { server.close(); } catch (IOException ignored) { }
        try { if (btServer != null) btServer.close(); } catch (IOException ignored) { }
    }

    /** The port of the Bluetooth RFCOMM service's stand-in. */
    public int btPort() {
        return btServer.getLocalPort();
    }

    private void acceptLoop(ServerSocket listener, String via) {
        while (!closed) {
            try {
                Socket socket = listener.accept();
                daemon(() -> serve(socket, via));
            } catch (IOException e) {
                if (!closed) System.err.println("accept failed: " + e);
            }
        }
    }

    /** Answers frames until the phone closes the connection (one per TLS connection; heartbeats share one). */
    private void serve(Socket socket, String via) {
        try (socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
             Writer out = new OutputStreamWriter(socket.getOutputStream(), UTF_8)) {
            socket.setSoTimeout(30_000);
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject reply;
                try {
                    JSONObject request = new JSONObject(line);
                    reply = handle(request.getString("type"), request.getJSONObject("payload"), via);
                } catch (JSONException e) {
                    reply = error("ERR_BAD_REQUEST", "Malformed request");
                }
                out.write(map("type", "RESULT", "payload", reply) + "\n");
                out.flush();
            }
        } catch (IOException e) { /* the phone left, or refused our certificate in the handshake */ }
    }

    private synchronized JSONObject handle(String type, JSONObject p, String via) {
        String device = p.optString("device_id");
        switch (type) {
            case "PING":
                return map("ok", true, "pc_id", pcId, "entitlement", entitlement(), "bt_mac", btMac, "bt_uuid", btMac == null ? null : BT_UUID);
            case "HEARTBEAT":
                System.out.println("heartbeat over " + via + ": auto-lock " + (p.optBoolean("auto_lock_enabled") ? "on" : "off")
                        + ", grace " + p.optInt("grace_sec") + " s (device " + device + ")");
                return map("ok", true);
            case "PAIR": {
                if (!pairToken.equals(p.optString("pair_token"))) return error("ERR_PAIR_TOKEN", "The pairing code is not valid");
                try {
                    byte[] encoded = Base64.getDecoder().decode(p.optString("pub_key_b64"));
                    devices.put(device, KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded)));
                } catch (Exception e) {
                    return error("ERR_BAD_KEY", "The phone's public key is not valid");
                }
                System.out.println("paired " + p.optString("device_name") + " over " + via + " (device " + device + ")");
                return map("ok", true, "pc_id", pcId, "entitlement", entitlement());
            }
            case "CHALLENGE": {
                if (!devices.containsKey(device)) return error("ERR_NOT_PAIRED", "This phone is not paired with this PC");
                String id = HexFormat.of().formatHex(bytes(8));
                String nonce = Base64.getEncoder().encodeToString(bytes(32));
                challenges.put(id, new String[] {device, nonce});
                return map("ok", true, "challenge_id", id, "nonce_b64", nonce);
            }
            case "UNLOCK":
            case "LOCK": {
                boolean unlock = type.equals("UNLOCK");
                String challengeId = p.optString("challenge_id");
                String[] challenge = challenges.remove(challengeId);
                if (challenge == null || !challenge[0].equals(device)) return error("ERR_BAD_CHALLENGE", "Unknown or used challenge");
                String action = unlock ? "unlock" : p.optString("action");
                if (!unlock && !action.equals("LOCK") && !action.equals("SLEEP")) return error("ERR_BAD_ACTION", "Unknown action " + action);
                String signed = unlock
                        ? String.join("\n", "BELRABEX_UNLOCK_V1", pcId, device, challengeId, challenge[1])
                        : String.join("\n", "BELRABEX_LOCK_V1", pcId, device, challengeId, challenge[1], action);
                if (!verify(devices.get(device), signed, p.optString("signature_b64"))) {
                    return error("ERR_BAD_SIGNATURE", "Signature check failed");
                }
                if (unlock) {
                    rollDay();
                    if (unlocksToday >= dailyLimit) {
                        return map("ok", false, "error_code", "ERR_QUOTA_EXCEEDED", "error_message", "Daily Free unlock limit reached",
                                "quota_reason", "DAILY_LIMIT", "quota_limit", dailyLimit, "entitlement", entitlement());
                    }
                    unlocksToday++;
                }
                actions.add(action);
                System.out.println("action: " + action + " over " + via + " (device " + device + ")");
                return map("ok", true, "entitlement", entitlement());
            }
            default:
                return error("ERR_UNKNOWN_TYPE", "Unknown request " + type);
        }
    }

    private static boolean verify(PublicKey key, String text, String signatureB64) {
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(key);
            signature.update(text.getBytes(UTF_8));
            return signature.verify(Base64.getDecoder().decode(signatureB64));
        } catch (Exception e) { return false; }
    }

    /** This PC has no licence, so it reports the free plan. */
    private JSONObject entitlement() {
        rollDay();
        return map("is_pro", false, "plan_type", "free", "max_paired_pcs", 2,
                "daily_unlock_limit", dailyLimit, "daily_unlock_remaining", Math.max(0, dailyLimit - unlocksToday));
    }

    private void rollDay() {
        if (!LocalDate.now().equals(day)) unlocksToday = 0;
        day = LocalDate.now();
    }

    private void announceLoop() {
        byte[] data = map("type", "ANNOUNCE", "payload", map("pc_id", pcId, "port", server.getLocalPort()))
                .toString().getBytes(UTF_8);
        while (!closed) {
            try { announcer.send(new DatagramPacket(data, data.length, announceTo)); } catch (IOException ignored) { }
            try { Thread.sleep(3_000); } catch (InterruptedException e) { return; }
        }
    }

    private static JSONObject error(String code, String message) {
        return map("ok", false, "error_code", code, "error_message", message);
    }

    private static JSONObject map(Object... keysAndValues) {
        JSONObject map = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return map;
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static void daemon(Runnable body) {
        Thread thread = new Thread(body, "pc-agent");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
        PcAgent agent = new PcAgent(options.getOrDefault("--host", "127.0.0.2"),
                Integer.parseInt(options.getOrDefault("--port", "49200")),
                Integer.parseInt(options.getOrDefault("--daily-limit", "20")),
                options.getOrDefault("--announce", "127.0.0.1"), options.get("--bt-mac"),
                Integer.parseInt(options.getOrDefault("--bt-port", "0")));
        System.out.println("PC agent stand-in " + agent.pcId + " on " + agent.host + ":" + agent.server.getLocalPort()
                + ", certificate SHA-256 " + agent.certSha256);
        if (agent.btMac != null) System.out.println("Bluetooth " + agent.btMac + ": RFCOMM service on " + agent.host + ":" + agent.btPort());
        System.out.println("Pairing link: " + agent.pairingLink());
        Thread.currentThread().join();
    }
}
