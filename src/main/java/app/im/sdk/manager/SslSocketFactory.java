package app.im.sdk.manager;

import app.utils.HttpUrlTools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Delegates to the factory from HttpUrlTools.getSSLSocketFactory and applies the same socket
 * options to every socket it creates.
 */
public class SslSocketFactory extends SocketFactory {

    private static volatile SslSocketFactory instance;
    private static SocketFactory sslSocketFactory;

    /**
     * url is used only by the first call; later calls return the same instance whatever url
     * they pass. The field is volatile so the double-checked lock publishes a fully built
     * instance.
     */
    public static SslSocketFactory getInstance(String url) {

        if (instance == null) {
            synchronized (SslSocketFactory.class) {
                if (instance == null) {
                    sslSocketFactory = HttpUrlTools.getSSLSocketFactory(url);
                    instance = new SslSocketFactory();
                }
            }
        }
        return instance;
    }


    @Override
    public Socket createSocket() throws IOException {
        // This is an unconnected plain Socket, not one from sslSocketFactory: the XMPP login
        // (SecurityMode.required) upgrades it to TLS by STARTTLS.
        Socket socket = new Socket();
        configureSocket(socket);
        return socket;
    }

    @Override
    public Socket createSocket(
        String host,
        int port) throws IOException {
        Socket socket = sslSocketFactory.createSocket(host, port);
        configureSocket(socket);
        return socket;
    }

    @Override
    public Socket createSocket(
        InetAddress inetAddress,
        int port) throws IOException {
        Socket socket = sslSocketFactory.createSocket(inetAddress, port);
        configureSocket(socket);
        return socket;
    }


    @Override
    public Socket createSocket(
        String host,
        int port,
        InetAddress localAddress,
        int localPort) throws IOException {
        Socket socket = sslSocketFactory.createSocket(host, port, localAddress, localPort);
        configureSocket(socket);
        return socket;
    }

    @Override
    public Socket createSocket(
        InetAddress inetAddress,
        int port,
        InetAddress localAddress,
        int localPort) throws IOException {
        Socket socket = sslSocketFactory.createSocket(inetAddress, port, localAddress, localPort);
        configureSocket(socket);
        return socket;
    }

    private static void configureSocket(
        Socket socket) throws IOException {
        socket.setKeepAlive(true);
        // 0 means reads block with no timeout. TCP_NODELAY false leaves Nagle's algorithm on.
        socket.setSoTimeout(0);
        socket.setTcpNoDelay(false);
    }
}
