/*
 * Sends files to a paired computer over HTTPS on the local network, accepting only a server
 * certificate whose SHA-256 digest equals the pin carried in the pairing. A Pairing, either built
 * directly or parsed from a syveria-send URI by fromQr, supplies hosts, port, pin and secret, and
 * the constructor turns the pin into the trust check that every connection shares. pair, target
 * and upload build their requests through open. pair and target also go through find, which tries
 * each stored host and then UDP broadcast discovery until one answers. An HTTP status returned by
 * the computer surfaces as ReplyError and stops the search, while other I/O failures move on to
 * the next address.
 */
package com.syveria.send;

import android.net.Uri;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

final class TransferClient {
    /**
     * UDP port that discovery requests are broadcast to; replies come back on the same socket.
     */
    private static final int DISCOVERY_PORT = 17918;
    static final long LIMIT = 512L * 1024 * 1024;
    /**
     * Built once in the constructor and reused by every connection.
     */
    private final SSLSocketFactory tls;
    private final Pairing pairing;

    TransferClient(Pairing pairing) throws GeneralSecurityException {
        this.pairing = pairing;
        byte[] pinBytes = new byte[32];
        for (int i = 0; i < pinBytes.length; i++) {
            // Each pair of hex digits becomes one byte, so "a1" gives 0xA1 (stored as -95);
            // Pairing guarantees 64 lowercase hex characters, so all 32 bytes fill.
            pinBytes[i] = (byte) Integer.parseInt(pairing.pin.substring(i * 2, i * 2 + 2), 16);
        }
        // Trusts only the server certificate whose SHA-256 digest matches the paired pin.
        X509TrustManager trust =
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String type)
                            throws CertificateException {
                        // The client only connects out, so any client chain passed here is
                        // refused.
                        throw new CertificateException();
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String type)
                            throws CertificateException {
                        if (chain == null || chain.length == 0) throw new CertificateException();
                        // An expired or not-yet-valid certificate fails even when its digest
                        // matches the pin.
                        chain[0].checkValidity();
                        try {
                            // The digest covers the whole DER encoding of the leaf certificate, so
                            // a reissued certificate fails the pin even if it keeps the same key.
                            byte[] digest = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
                            if (!MessageDigest.isEqual(pinBytes, digest))
                                throw new CertificateException("Syveria certificate changed");
                        } catch (GeneralSecurityException error) {
                            throw new CertificateException(error);
                        }
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                };
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are given, so the client presents no certificate and proves itself with
        // the bearer secret instead.
        context.init(null, new TrustManager[]{trust}, new SecureRandom());
        tls = context.getSocketFactory();
    }

    private HttpsURLConnection open(
            Endpoint endpoint, String method, String path, boolean authenticated) throws IOException {
        HttpsURLConnection connection =
                (HttpsURLConnection)
                        new URL("https", endpoint.host, endpoint.port, "/paired/" + path)
                                .openConnection(Proxy.NO_PROXY);
        connection.setSSLSocketFactory(tls);
        connection.setHostnameVerifier((host, session) -> true);
        connection.setInstanceFollowRedirects(false);
        // The short connect timeout keeps find quick when a stored address is offline, since it
        // tries addresses one at a time.
        connection.setConnectTimeout(1300);
        connection.setReadTimeout(4000);
        connection.setRequestMethod(method);
        if (authenticated)
            connection.setRequestProperty("Authorization", "Bearer " + pairing.secret);
        return connection;
    }

    /**
     * The pairing code goes in X-Syveria-Code instead of Authorization. The new Pairing keeps the
     * pin and replaces the secret with the returned token, which must itself be 48 hex characters.
     */
    Pairing pair() throws Exception {
        return find(endpoint -> {
                    HttpsURLConnection connection = open(endpoint, "POST", "pair", false);
                    try {
                        connection.setRequestProperty("X-Syveria-Code", pairing.secret);
                        JSONObject json = response(connection, HttpURLConnection.HTTP_CREATED);
                        // The host that answered moves to the front of the host list, so later
                        // lookups try it first.
                        return new Pairing(
                                withFirst(endpoint.host),
                                endpoint.port,
                                pairing.pin,
                                json.getString("token"));
                    } finally {
                        connection.disconnect();
                    }
                });
    }

    Target target() throws Exception {
        return find(endpoint -> {
                    HttpsURLConnection connection = open(endpoint, "GET", "target", true);
                    try {
                        JSONObject json = response(connection, HttpURLConnection.HTTP_OK);
                        JSONObject selected = json.optJSONObject("target");
                        // A missing target object yields a Target with empty id and name rather
                        // than an error.
                        return selected == null
                                ? new Target(endpoint, "", "")
                                : new Target(
                                        endpoint, selected.getString("id"), selected.getString("name"));
                    } finally {
                        connection.disconnect();
                    }
                });
    }

    void upload(Target target, File source, Progress progress) throws IOException {
        HttpsURLConnection connection = open(target.endpoint, "POST", "upload", true);
        long length = source.length();
        // Longer than open's 4000 ms because the server answers only after receiving the whole
        // file.
        connection.setReadTimeout(60000);
        connection.setDoOutput(true);
        // Fixed-length mode streams the body instead of buffering the whole file, and it needs the
        // exact byte count before writing starts.
        connection.setFixedLengthStreamingMode(length);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("X-Syveria-Filename", Uri.encode(source.getName()));
        connection.setRequestProperty("X-Syveria-Playlist", target.id);
        try {
            try (InputStream file = new FileInputStream(source);
                    OutputStream upload = connection.getOutputStream()) {
                byte[] buffer = new byte[128 * 1024];
                long sent = 0;
                int last = -1;
                int read;
                while ((read = file.read(buffer)) != -1) {
                    upload.write(buffer, 0, read);
                    sent += read;
                    // For example, 300 of 1200 bytes gives 25; an empty file skips the loop, so
                    // there is no division by zero and no progress call.
                    int percent = (int) (sent * 100 / length);
                    // Only changes are reported, so there are at most 101 calls whatever the file
                    // size.
                    if (percent != last) {
                        last = percent;
                        progress.update(percent);
                    }
                }
            } catch (IOException error) {
                // Prefer the server's error status when it rejected the upload mid-stream.
                try {
                    int status = connection.getResponseCode();
                    if (status >= 400) throw new ReplyError(status);
                } catch (ReplyError reply) {
                    throw reply;
                } catch (IOException ignored) {
                }
                // When no error status can be read, the original write failure is rethrown.
                throw error;
            }
            int status = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, counts as a failure.
            if (status != HttpURLConnection.HTTP_OK) throw new ReplyError(status);
        } finally {
            connection.disconnect();
        }
    }

    List<String> withFirst(String first) {
        // Copying makes the list editable even when it came from hosts(), which returns a
        // fixed-size Arrays.asList.
        List<String> hosts = new ArrayList<>(pairing.hosts);
        hosts.remove(first);
        hosts.add(0, first);
        // The cap of 8 keeps the result within what Pairing accepts; for example, eight stored
        // hosts plus a newly discovered one lose the last stored host.
        return new ArrayList<>(hosts.subList(0, Math.min(hosts.size(), 8)));
    }

    private static JSONObject response(HttpsURLConnection connection, int expected)
            throws Exception {
        int status = connection.getResponseCode();
        // The status is checked before the body is read, so error bodies are never parsed.
        if (status != expected) throw new ReplyError(status);
        try (InputStream stream = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                // Exactly 65,536 bytes is accepted; one byte more fails.
                if (body.size() + read > 65_536) throw new IOException("Response too large");
                body.write(buffer, 0, read);
            }
            return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    private <T> T find(Lookup<T> operation) throws Exception {
        for (String host : pairing.hosts) {
            try {
                // Stored hosts all use the paired port, while discovered endpoints carry the port
                // each computer announced.
                return operation.use(new Endpoint(host, pairing.port));
            } catch (ReplyError error) {
                // A ReplyError means a computer answered, so it is rethrown at once instead of
                // trying other addresses; non-I/O exceptions such as JSON errors also propagate.
                throw error;
            } catch (IOException ignored) {
            }
        }
        // Discovery runs only after every stored host has failed with a plain I/O error.
        for (Endpoint endpoint : discover()) {
            try {
                return operation.use(endpoint);
            } catch (ReplyError error) {
                throw error;
            } catch (IOException ignored) {
            }
        }
        // Reached when no stored or discovered address worked, including when discovery finds
        // nothing.
        throw new IOException("Computer unavailable");
    }

    // Broadcasts a discovery request and collects computers that answer with the paired pin.
    private List<Endpoint> discover() {
        Set<Endpoint> endpoints = new LinkedHashSet<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.setSoTimeout(250);
            byte[] request = "SYVERIA-SEND/1".getBytes(StandardCharsets.US_ASCII);
            Set<InetAddress> targets = new LinkedHashSet<>();
            // Sends to the limited broadcast address plus each interface's directed broadcast, and
            // the set drops duplicates.
            targets.add(InetAddress.getByName("255.255.255.255"));
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InterfaceAddress address : network.getInterfaceAddresses())
                    if (address.getBroadcast() != null) targets.add(address.getBroadcast());
            for (InetAddress target : targets) {
                try {
                    // A failed send to one address does not stop the others.
                    socket.send(new DatagramPacket(request, request.length, target, DISCOVERY_PORT));
                } catch (IOException ignored) {
                }
            }
            // Uses elapsed realtime, so changes to the wall clock do not shorten or stretch the
            // 1.2 s window.
            long deadline = SystemClock.elapsedRealtime() + 1200;
            // A reply must read "SYVERIA-SEND/1 <pin> <port>", so only computers holding the paired
            // pin match. The prefix is 80 characters, leaving 48 of the 128-byte buffer for the
            // port.
            String expectedPrefix = "SYVERIA-SEND/1 " + pairing.pin + " ";
            // The 250 ms socket timeout lets the loop recheck the deadline, so a final receive can
            // run up to about 250 ms past it; collection also stops at 8 distinct endpoints.
            while (SystemClock.elapsedRealtime() < deadline && endpoints.size() < 8) {
                DatagramPacket response = new DatagramPacket(new byte[128], 128);
                try {
                    socket.receive(response);
                } catch (SocketTimeoutException timeout) {
                    continue;
                }
                String payload =
                        new String(
                                response.getData(), 0, response.getLength(), StandardCharsets.US_ASCII);
                if (!payload.startsWith(expectedPrefix)) continue;
                try {
                    // Everything after the prefix must be the bare port; "... 8443" gives 8443,
                    // while trailing whitespace makes parsing fail and the reply is skipped.
                    int port = Integer.parseInt(payload.substring(expectedPrefix.length()));
                    // The same host and port answering twice counts once, because records compare
                    // by value.
                    if (port > 0 && port <= 65_535)
                        endpoints.add(new Endpoint(response.getAddress().getHostAddress(), port));
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (IOException ignored) {
        }
        // Any socket error ends discovery with whatever was collected, possibly nothing.
        return new ArrayList<>(endpoints);
    }

    private interface Lookup<T> {
        /**
         * May throw anything, but find moves to the next endpoint only on a plain IOException.
         */
        T use(Endpoint endpoint) throws Exception;
    }

    interface Progress {
        /**
         * Receives values from 0 to 100 in increasing order, each at most once per upload.
         */
        void update(int percent);
    }

    record Pairing(List<String> hosts, int port, String pin, String secret) {
        Pairing {
            // The pin must be 64 lowercase hex characters, the length of a SHA-256 digest, and the
            // secret 48; uppercase hex is refused.
            if (hosts.isEmpty()
                    || hosts.size() > 8
                    || port < 1
                    || port > 65_535
                    || pin == null
                    || !pin.matches("[a-f0-9]{64}")
                    || secret == null
                    || !secret.matches("[a-f0-9]{48}")) throw new IllegalArgumentException();
        }

        static Pairing fromQr(String value) {
            Uri uri = Uri.parse(value);
            // The code parameter becomes the secret until pair() replaces it with the returned
            // token.
            if (!"syveria-send".equals(uri.getScheme()) || !"pair".equals(uri.getHost()))
                throw new IllegalArgumentException();
            return new Pairing(
                    hosts(uri.getQueryParameter("hosts")),
                    Integer.parseInt(uri.getQueryParameter("port")),
                    uri.getQueryParameter("pin"),
                    uri.getQueryParameter("code"));
        }

        static List<String> hosts(String value) {
            if (value == null) throw new IllegalArgumentException();
            List<String> result = Arrays.asList(value.split(","));
            if (result.stream().anyMatch(host -> !host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")))
                throw new IllegalArgumentException();
            return result;
        }
    }

    record Endpoint(String host, int port) {}

    record Target(Endpoint endpoint, String id, String name) {}

    /**
     * Carries the HTTP status; being an IOException lets callers handle it with other I/O
     * failures, while find tells it apart to stop searching.
     */
    static final class ReplyError extends IOException {
        final int status;

        ReplyError(int status) {
            this.status = status;
        }
    }
}
