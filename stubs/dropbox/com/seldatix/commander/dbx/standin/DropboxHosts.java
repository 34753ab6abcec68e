// Stand-in wiring for tests and the example: sends the Dropbox SDK's requests for Dropbox's hosts to
// the stand-in server (DropboxStandIn) on this machine, at the port in the dbx.standin.port setting.
package com.seldatix.commander.dbx.standin;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

final class DropboxHosts extends URLStreamHandler implements URLStreamHandlerFactory {
    private static final String INSTALLED = "dbx.standin.routed";
    private final URL jdkHttps;   // made before the factory is set, so it keeps the JDK's https handler

    private DropboxHosts( URL jdkHttps_ ) { jdkHttps = jdkHttps_; }

    /** Once per JVM: the flag is a system property, since each Robolectric sandbox loads this class anew. */
    static synchronized void install() throws IOException {
        if( System.getProperty( INSTALLED ) != null ) return;
        URL.setURLStreamHandlerFactory( new DropboxHosts( new URL( "https://localhost/" ) ) );
        System.setProperty( INSTALLED, "true" );
    }
    @Override
    public URLStreamHandler createURLStreamHandler( String protocol ) {
        return "https".equals( protocol ) ? this : null;
    }
    @Override
    protected URLConnection openConnection( URL u ) throws IOException {
        return openConnection( u, Proxy.NO_PROXY );
    }
    /** The SDK calls this form; a plain http connection makes it skip its pinned TLS. */
    @Override
    protected URLConnection openConnection( URL u, Proxy p ) throws IOException {
        String host = u.getHost();
        URL to = host.endsWith( ".dropboxapi.com" ) || host.endsWith( "dropbox.com" )
               ? new URL( "http", "127.0.0.1", Integer.getInteger( DropboxStandIn.PORT ), u.getFile() )
               : new URL( jdkHttps, u.toString() );
        return to.openConnection( p );
    }
}
