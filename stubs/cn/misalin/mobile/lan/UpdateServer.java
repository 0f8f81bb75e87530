/*
 * Stand-in for the update server at updates.example, which can't be had here: an HTTPS server on
 * 127.0.0.1:443 that serves a folder's files under /install/ and answers 404 to anything else.
 * Its certificate names updates.example and the JVM is made to trust it; the hosts file beside
 * this folder, given to the JVM as jdk.net.hosts.file, points the name at this machine.
 */
package cn.misalin.mobile.lan;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

class UpdateServer extends Dispatcher {
    final MockWebServer server = new MockWebServer();
    private final File folder;

    UpdateServer(File folder) throws IOException {
        this.folder = folder;
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("updates.example")
                .build();
        server.useHttps(new HandshakeCertificates.Builder()
                .heldCertificate(certificate)
                .build().sslSocketFactory(), false);
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate())
                .build().sslSocketFactory());
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        if (!path.startsWith("/install/")) return new MockResponse().setResponseCode(404);
        File file = new File(folder, path.substring("/install/".length()));
        if (!file.isFile()) return new MockResponse().setResponseCode(404);
        try {
            return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }
}
