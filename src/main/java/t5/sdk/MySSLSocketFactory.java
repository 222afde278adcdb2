/*
 * Apache HTTP SSL socket factory whose two createSocket overrides both take their sockets from its
 * own SSLContext instead of the superclass setup.
 */
package t5.sdk;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

final class MySSLSocketFactory extends SSLSocketFactory {
  /**
   * Field initialisers run after super(truststore) and before the constructor body, so the context
   * already exists when init is called.
   */
  SSLContext sslContext = SSLContext.getInstance( IconManager.decodeString( "" ) );

  @Override
  public Socket createSocket( final Socket socket, final String host, final int port, final boolean autoClose ) throws IOException, UnknownHostException {
    return sslContext.getSocketFactory().createSocket( socket, host, port, autoClose );
  }

  @Override
  public Socket createSocket() throws IOException {
    return sslContext.getSocketFactory().createSocket();
  }

  /**
   * The truststore goes only to the superclass, and the sockets made here are verified through
   * sslContext.
   */
  public MySSLSocketFactory( final KeyStore truststore ) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
    super( truststore );

    // use the platform's default trust managers to verify server certificates
    sslContext.init( null, null, null );
  }
}
