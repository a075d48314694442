/*
 * Produces a new Apache HttpClient on each call, each with its own pooled connection manager and
 * its own connect and read timeouts. Plain http uses the stock socket factory. https goes through
 * the nested factory, which connects a plain socket, layers TLS over it, completes the handshake
 * and only then checks the host name. The verifier is looked up at each connection, so replacing
 * HttpsURLConnection's default verifier changes every later HTTPS connection; HermesTest swaps in
 * a verifier that refuses everything to make the backend unreachable. initialize must run before
 * getInstance, which otherwise returns null.
 */
package com.selrenor.appocrcustomer.ssl;

import android.content.Context;

import com.selrenor.appocrcustomer.model.DataModel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * Builds the HTTP clients for the backend. HTTPS goes through the platform's default SSL socket
 * factory and hostname verifier, so only certificates the device trusts are accepted.
 */
public class SSLHttpClientFactory {

    private static SSLHttpClientFactory instance;

    /**
     * The context is not used. Each call replaces the shared instance, and clients built earlier
     * keep working.
     */
    public static void initialize(Context context) {
        instance = new SSLHttpClientFactory();
    }

    public static SSLHttpClientFactory getInstance() {
        return instance;
    }

    public HttpClient getNewSSLHttpClient() {
        // Reads both timeouts from DataModel on every call, so a client picks up the values
        // current when it is built, not when initialize ran.
        return getNewCustomSSLHttpClient(DataModel.getInstance().getTimeoutConnection(), DataModel.getInstance().getTimeoutSocket());
    }

    public HttpClient getNewCustomSSLHttpClient(int connectTimeoutMs, int socketTimeoutMs) {
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new HttpsSocketFactory())
                .build();
        // A new pool for every client, so clients never share connections; a client built here
        // only reuses connections from its own pool.
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(registry);
        // The socket timeout also bounds the TLS handshake, which runs before the request config
        // applies.
        manager.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(socketTimeoutMs).build());
        // The request config repeats the socket timeout and adds the connect timeout, which is
        // applied when the connection manager opens the socket.
        return HttpClientBuilder.create()
                .setConnectionManager(manager)
                .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(connectTimeoutMs).setSocketTimeout(socketTimeoutMs).build())
                .build();
    }

    /**
     * TLS over a plain socket: handshake first, then the host name must match the certificate.
     */
    private static class HttpsSocketFactory implements LayeredConnectionSocketFactory {

        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            // HttpClient usually passes the socket from createSocket; a null falls back to a fresh
            // unconnected one.
            Socket sock = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                sock.bind(localAddress);
            }
            sock.connect(remoteAddress, connectTimeout);
            // The TLS layer gets the host name, not the resolved address, because the name check
            // in createLayeredSocket compares the certificate against that name.
            return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // autoClose true means closing the TLS socket also closes the plain socket under it,
            // so the close before the throw below releases both.
            SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            // The handshake is forced here so the session holds the peer certificates before the
            // verifier reads it; a failed handshake throws out of this method with no socket
            // returned.
            sslSocket.startHandshake();
            // A false from the verifier closes the socket before throwing, so a refused host
            // leaves no open connection behind, and the request fails with an
            // SSLPeerUnverifiedException.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, sslSocket.getSession())) {
                sslSocket.close();
                throw new SSLPeerUnverifiedException("Host name '" + target + "' does not match the certificate");
            }
            return sslSocket;
        }
    }
}
