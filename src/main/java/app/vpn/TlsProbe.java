/*
 * Opens a TLS connection to port 443 of one host with every supported cipher suite enabled, and
 * records true if the handshake completes or false on any exception.
 */
package app.vpn;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A simple TLS Probe test, implements Runnable
 */

public class TlsProbe implements Runnable {
    public final CountDownLatch latch;
    public final String host;
    public final List<Boolean> results;

    public TlsProbe(String host, CountDownLatch latch, List<Boolean> results) {
        this.host = host;
        this.latch = latch;
        this.results = results;
    }

    @Override
    public void run() {
        // Every exit counts the latch down once: after the try on success, before returning in the
        // Exception branch, and before rethrowing other throwables.
        SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory.getDefault();

        try (SSLSocket soc = (SSLSocket) sf.createSocket(host, 443)) {
            soc.setEnabledCipherSuites(soc.getSupportedCipherSuites());
            soc.startHandshake();
            soc.close();
            results.add(true);
        } catch (Exception e) {
            results.add(false);
            latch.countDown();
            return;
        } catch (Throwable t) {
            latch.countDown();
            throw t;
        }
        latch.countDown();
    }
}
