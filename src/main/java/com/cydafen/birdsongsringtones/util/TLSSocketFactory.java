/*
 * Provides an SSLSocketFactory that hands all socket creation to a factory from a
 * default-initialised TLS SSLContext, then passes each new socket through enableTLSOnSocket. Every
 * createSocket overload follows this pattern, and the cipher-suite queries go straight to the
 * delegate, so only the enabled protocol list differs from the default factory's. An HTTPS client
 * that accepts a custom SSLSocketFactory can be given one.
 */
package com.cydafen.birdsongsringtones.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps the default TLS socket factory and enables TLSv1.1 and TLSv1.2 on every socket it makes.
 * Older Android versions support them but leave them off.
 */
public class TLSSocketFactory extends SSLSocketFactory {

    private static final String[] TLS_PROTOCOLS = {"TLSv1.1", "TLSv1.2"};
    private final SSLSocketFactory delegate;

    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        // getInstance throws NoSuchAlgorithmException when no TLS provider exists, and init may
        // throw KeyManagementException; both reach the caller of the constructor.
        SSLContext context = SSLContext.getInstance("TLS");
        // Default key managers, trust managers and random source.
        context.init(null, null, null);
        delegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This overload layers TLS over the existing socket s; autoClose decides whether closing
        // the TLS socket also closes s.
        return enableTLSOnSocket(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLSOnSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLSOnSocket(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLSOnSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLSOnSocket(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Enables those of TLSv1.1 and TLSv1.2 that the socket supports; a socket supporting neither
     * keeps its protocols, since an empty list would leave it unusable.
     */
    private Socket enableTLSOnSocket(Socket socket) {
        // A plain, non-SSL socket from the delegate is returned unchanged.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
            List<String> protocols = new ArrayList<>();
            for (String protocol : TLS_PROTOCOLS) {
                if (supported.contains(protocol))
                    protocols.add(protocol);
            }
            // setEnabledProtocols replaces the whole enabled list, so protocols outside
            // TLS_PROTOCOLS, such as TLSv1, are switched off. Example: supported {TLSv1, TLSv1.1,
            // TLSv1.2} leaves only TLSv1.1 and TLSv1.2 enabled.
            if (!protocols.isEmpty())
                sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }
}
