// Stand-in for the Dropbox API server and its web sign-in, for tests and the example: the routes that
// the plug-in's SDK calls use, served over a local folder as the account's root, on 127.0.0.1.
package com.seldatix.commander.dbx.standin;

import com.dropbox.core.v2.files.CreateFolderError;
import com.dropbox.core.v2.files.DeleteError;
import com.dropbox.core.v2.files.DownloadError;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetMetadataError;
import com.dropbox.core.v2.files.GetTemporaryLinkError;
import com.dropbox.core.v2.files.GetTemporaryLinkResult;
import com.dropbox.core.v2.files.ListFolderError;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.LookupError;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.RelocationError;
import com.dropbox.core.v2.files.ThumbnailError;
import com.dropbox.core.v2.files.UploadError;
import com.dropbox.core.v2.files.UploadSessionFinishError;
import com.dropbox.core.v2.files.UploadSessionLookupError;
import com.dropbox.core.v2.files.UploadSessionOffsetError;
import com.dropbox.core.v2.files.UploadSessionStartResult;
import com.dropbox.core.v2.files.UploadWriteFailed;
import com.dropbox.core.v2.files.WriteConflictError;
import com.dropbox.core.v2.files.WriteError;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Starts on a free port, which it puts in the dbx.standin.port setting, and points the SDK at it.
 * Only tokens that its sign-in page issued are accepted. The dbx.standin.page setting is the number of
 * entries in a page of a folder listing.
 */
public class DropboxStandIn implements HttpHandler {
    public static final String PORT = "dbx.standin.port";
    public static final String PAGE = "dbx.standin.page";
    private final File root;
    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, ByteArrayOutputStream> sessions = new ConcurrentHashMap<>();

    public DropboxStandIn( File root_ ) throws IOException {
        root = root_;
        server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        server.createContext( "/", this );
        server.setExecutor( Executors.newCachedThreadPool() );
        server.start();
        System.setProperty( PORT, String.valueOf( server.getAddress().getPort() ) );
        DropboxHosts.install();
    }
    public void stop() { server.stop( 0 ); }

    /** A route's error as Dropbox answers it: HTTP 409 with the error union. */
    private static class RouteError extends RuntimeException {
        final Object error;
        final String userMessage;
        RouteError( Object error_, String userMessage_ ) {
            super( error_.toString() );
            error = error_;
            userMessage = userMessage_;
        }
        RouteError( Object error_ ) { this( error_, null ); }
    }

    @Override
    public void handle( HttpExchange ex ) throws IOException {
        try {
            String route = ex.getRequestURI().getPath();
            if( route.equals( "/1/connect" ) ) {
                signIn( ex );
                return;
            }
            if( route.startsWith( "/link/" ) ) {
                File f = find( route.substring( 5 ) );
                boolean file = f != null && f.isFile();
                reply( ex, file ? 200 : 404, file ? Files.readAllBytes( f.toPath() ) : new byte[0], null );
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String auth = ex.getRequestHeaders().getFirst( "Authorization" );
            if( auth == null || !tokens.contains( auth.replaceFirst( "^Bearer ", "" ) ) ) {
                reply( ex, 401, "{\"error_summary\": \"invalid_access_token/\", \"error\": {\".tag\": \"invalid_access_token\"}}" );
                return;
            }
            String argHeader = ex.getRequestHeaders().getFirst( "Dropbox-API-Arg" );
            Map<String, Object> arg = json( argHeader != null ? argHeader : new String( body, StandardCharsets.UTF_8 ) );
            route( ex, route.replaceFirst( "^/2/files/", "" ), arg, body );
        }
        catch( RouteError e ) {
            StringWriter w = new StringWriter();
            JsonGenerator g = new JsonFactory().createGenerator( w );
            g.writeStartObject();
            g.writeStringField( "error_summary", e.getMessage() );
            g.writeFieldName( "error" );
            g.writeRawValue( e.error.toString() );
            if( e.userMessage != null ) {
                g.writeObjectFieldStart( "user_message" );
                g.writeStringField( "text", e.userMessage );
                g.writeStringField( "locale", "en" );
                g.writeEndObject();
            }
            g.writeEndObject();
            g.close();
            reply( ex, 409, w.toString() );
        }
        catch( Exception e ) {
            reply( ex, 500, String.valueOf( e ) );
        }
    }

    private void route( HttpExchange ex, String route, Map<String, Object> arg, byte[] body ) throws Exception {
        String path = (String)arg.get( "path" );
        switch( route ) {
        case "list_folder":
            reply( ex, 200, page( path, 0 ) );
            return;
        case "list_folder/continue": {
            String cursor = (String)arg.get( "cursor" );
            int colon = cursor.indexOf( ':' );
            reply( ex, 200, page( cursor.substring( colon + 1 ), Integer.parseInt( cursor.substring( 0, colon ) ) ) );
            return;
        }
        case "get_metadata":
            reply( ex, 200, meta( existing( path, GetMetadataError.path( LookupError.NOT_FOUND ) ) ).toString() );
            return;
        case "create_folder": {
            File f = fresh( path );
            if( f.exists() )
                throw new RouteError( CreateFolderError.path( conflict( f ) ) );
            f.mkdirs();
            reply( ex, 200, meta( f ).toString() );
            return;
        }
        case "delete": {
            File f = existing( path, DeleteError.pathLookup( LookupError.NOT_FOUND ) );
            Metadata md = meta( f );
            delete( f );
            reply( ex, 200, md.toString() );
            return;
        }
        case "move": {
            File from = existing( (String)arg.get( "from_path" ), RelocationError.fromLookup( LookupError.NOT_FOUND ) );
            File to = fresh( (String)arg.get( "to_path" ) );
            if( to.exists() && !Files.isSameFile( to.toPath(), from.toPath() ) )
                throw new RouteError( RelocationError.to( conflict( to ) ),
                                      "There is already a file or folder named " + to.getName() + "." );
            Files.move( from.toPath(), to.toPath() );
            reply( ex, 200, meta( to ).toString() );
            return;
        }
        case "get_temporary_link": {
            File f = existing( path, GetTemporaryLinkError.path( LookupError.NOT_FOUND ) );
            Metadata md = meta( f );
            // This link never expires, unlike Dropbox's temporary links, which stop working after
            // some hours.
            String link = URI.create( "http://127.0.0.1:" + server.getAddress().getPort() ).resolve(
                          new URI( null, null, "/link" + md.getPathLower(), null ) ).toASCIIString();
            reply( ex, 200, new GetTemporaryLinkResult( (FileMetadata)md, link ).toString() );
            return;
        }
        case "download": {
            File f = existing( path, DownloadError.path( LookupError.NOT_FOUND ) );
            byte[] data = Files.readAllBytes( f.toPath() );
            // The plug-in asks for a range as "bytes=<first>-": the data from that byte on.
            String range = ex.getRequestHeaders().getFirst( "Range" );
            // Only a range of the form bytes=N- is read as such: the digits of a range with an
            // end, as bytes=2-5, run together into 25, while Dropbox serves the range asked.
            int first = range == null ? 0 : Integer.parseInt( range.replaceAll( "\\D", "" ) );
            reply( ex, range == null ? 200 : 206, Arrays.copyOfRange( data, first, data.length ), meta( f ).toString() );
            return;
        }
        case "get_thumbnail": {
            File f = existing( path, ThumbnailError.path( LookupError.NOT_FOUND ) );
            // The thumbnail keeps its aspect ratio inside size, and the mode argument is ignored;
            // size must be given here, while Dropbox falls back to a default.
            reply( ex, 200, thumbnail( f, (String)arg.get( "format" ), (String)arg.get( "size" ) ), meta( f ).toString() );
            return;
        }
        case "upload": {
            File f = fresh( path );
            // Any mode but add overwrites: update, which Dropbox checks against the given rev, is
            // not checked here, and autorename is ignored.
            if( f.exists() && "add".equals( arg.get( "mode" ) ) )
                throw new RouteError( UploadError.path( new UploadWriteFailed( conflict( f ), "" ) ) );
            reply( ex, 200, write( f, body, arg ).toString() );
            return;
        }
        case "upload_session/start": {
            String id = UUID.randomUUID().toString();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write( body );
            sessions.put( id, data );
            reply( ex, 200, new UploadSessionStartResult( id ).toString() );
            return;
        }
        case "upload_session/append_v2":
            session( arg, body, false );
            reply( ex, 200, "null" );
            return;
        case "upload_session/finish": {
            ByteArrayOutputStream data = session( arg, body, true );
            @SuppressWarnings( "unchecked" )
            Map<String, Object> commit = (Map<String, Object>)arg.get( "commit" );
            File f = fresh( (String)commit.get( "path" ) );
            if( f.exists() && "add".equals( commit.get( "mode" ) ) )
                throw new RouteError( UploadSessionFinishError.path( conflict( f ) ) );
            reply( ex, 200, write( f, data.toByteArray(), commit ).toString() );
            return;
        }
        }
        reply( ex, 404, "Unknown route " + route );
    }

    /** The sign-in page: issues a new token and sends the browser back to the app's db-<key> scheme. */
    private void signIn( HttpExchange ex ) throws IOException {
        Map<String, String> q = new HashMap<>();
        for( String kv : ex.getRequestURI().getQuery().split( "&" ) ) {
            int eq = kv.indexOf( '=' );
            q.put( kv.substring( 0, eq ), java.net.URLDecoder.decode( kv.substring( eq + 1 ), StandardCharsets.UTF_8 ) );
        }
        // A token is issued and the redirect sent at once, with no login or consent page, unlike
        // Dropbox's sign-in.
        String token = UUID.randomUUID().toString().replace( "-", "" );
        tokens.add( token );
        ex.getResponseHeaders().add( "Location", "db-" + q.get( "k" ) + "://1/connect?oauth_token=oauth2:&oauth_token_secret=" +
                token + "&uid=" + Math.abs( root.hashCode() ) + "&state=" + URLEncoder.encode( q.get( "state" ), StandardCharsets.UTF_8 ) );
        reply( ex, 302, new byte[0], null );
    }

    private String page( String path, int from ) {
        File dir = existing( path, ListFolderError.path( LookupError.NOT_FOUND ) );
        if( !dir.isDirectory() )
            throw new RouteError( ListFolderError.path( LookupError.NOT_FOLDER ) );
        File[] all = dir.listFiles();
        Arrays.sort( all );
        // The limit and recursive arguments of list_folder are ignored; the page size comes from
        // dbx.standin.page, 500 if unset.
        int to = Math.min( all.length, from + Integer.getInteger( PAGE, 500 ) );
        List<Metadata> entries = new ArrayList<>();
        for( int i = from; i < to; i++ )
            entries.add( meta( all[i] ) );
        // The cursor is the next offset and the path, as 2:/Docs, where Dropbox's cursors are
        // opaque.
        return new ListFolderResult( entries, to + ":" + path, to < all.length ).toString();
    }

    /** The upload session in the cursor, with the bytes of this request added at its offset. */
    private ByteArrayOutputStream session( Map<String, Object> arg, byte[] body, boolean finish ) throws IOException {
        @SuppressWarnings( "unchecked" )
        Map<String, Object> cursor = (Map<String, Object>)arg.get( "cursor" );
        ByteArrayOutputStream data = sessions.get( (String)cursor.get( "session_id" ) );
        UploadSessionLookupError error = data == null ? UploadSessionLookupError.NOT_FOUND
                : ((Number)cursor.get( "offset" )).longValue() != data.size()
                ? UploadSessionLookupError.incorrectOffset( new UploadSessionOffsetError( data.size() ) ) : null;
        if( error != null )
            throw new RouteError( finish ? UploadSessionFinishError.lookupFailed( error ) : error );
        data.write( body );
        if( finish )
            sessions.remove( (String)cursor.get( "session_id" ) );
        return data;
    }

    private Metadata write( File f, byte[] data, Map<String, Object> info ) throws IOException {
        f.getParentFile().mkdirs();
        Files.write( f.toPath(), data );
        Object modified = info.get( "client_modified" );
        if( modified != null )
            f.setLastModified( Instant.parse( (String)modified ).toEpochMilli() );
        return meta( f );
    }

    private static byte[] thumbnail( File f, String format, String size ) throws IOException {
        BufferedImage img = ImageIO.read( f );
        if( img == null )
            throw new RouteError( ThumbnailError.UNSUPPORTED_IMAGE );
        String[] wh = size.substring( 1 ).split( "h" );
        double scale = Math.min( Double.parseDouble( wh[0] ) / img.getWidth(), Double.parseDouble( wh[1] ) / img.getHeight() );
        int w = Math.max( 1, (int)( img.getWidth() * scale ) ), h = Math.max( 1, (int)( img.getHeight() * scale ) );
        BufferedImage th = new BufferedImage( w, h, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = th.createGraphics();
        g.drawImage( img, 0, 0, w, h, null );
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write( th, format == null ? "jpeg" : format, out );
        return out.toByteArray();
    }

    /** Dropbox paths are case-insensitive: each segment matches a name whatever its case, or null. */
    private File find( String path ) {
        File f = root;
        for( String seg : path.split( "/" ) ) {
            if( seg.isEmpty() ) continue;
            String[] names = f.list();
            File next = null;
            for( int i = 0; names != null && i < names.length && next == null; i++ )
                if( names[i].equalsIgnoreCase( seg ) )
                    next = new File( f, names[i] );
            if( next == null ) return null;
            f = next;
        }
        return f;
    }
    private File existing( String path, Object notFound ) {
        File f = find( path );
        if( f == null ) throw new RouteError( notFound );
        return f;
    }
    /** Where a new item of that path goes: an existing one whatever its case, else the name as given. */
    private File fresh( String path ) {
        int sl = path.lastIndexOf( '/' );
        File parent = find( path.substring( 0, sl ) ), f = find( path );
        return f != null ? f : new File( parent != null ? parent : new File( root, path.substring( 0, sl ) ), path.substring( sl + 1 ) );
    }
    private static WriteError conflict( File f ) {
        return WriteError.conflict( f.isDirectory() ? WriteConflictError.FOLDER : WriteConflictError.FILE );
    }
    private static void delete( File f ) {
        File[] children = f.listFiles();
        if( children != null )
            for( File c : children ) delete( c );
        f.delete();
    }

    private Metadata meta( File f ) {
        String display = f.equals( root ) ? "" : "/" + root.toURI().relativize( f.toURI() ).getPath().replaceAll( "/$", "" );
        String lower = display.toLowerCase( Locale.ROOT );
        // The id comes from the lowercased path, so a moved or renamed item gets a new id, while
        // Dropbox keeps an item's id across moves.
        String id = "id:" + UUID.nameUUIDFromBytes( lower.getBytes( StandardCharsets.UTF_8 ) );
        if( f.isDirectory() )
            return FolderMetadata.newBuilder( f.getName(), id ).withPathLower( lower ).withPathDisplay( display ).build();
        // server_modified equals client_modified, the file time, where Dropbox records when it
        // received the file; rev is that time in hex, not a revision the server assigns.
        Date modified = new Date( f.lastModified() );
        return FileMetadata.newBuilder( f.getName(), id, modified, modified, String.format( "%09x", f.lastModified() ), f.length() )
                .withPathLower( lower ).withPathDisplay( display ).build();
    }

    @SuppressWarnings( "unchecked" )
    private static Map<String, Object> json( String text ) throws IOException {
        if( text.isEmpty() || text.equals( "null" ) ) return new HashMap<>();
        JsonParser p = new JsonFactory().createParser( text );
        p.nextToken();
        return (Map<String, Object>)value( p );
    }
    private static Object value( JsonParser p ) throws IOException {
        JsonToken t = p.getCurrentToken();
        if( t == JsonToken.START_OBJECT ) {
            Map<String, Object> m = new HashMap<>();
            while( p.nextToken() == JsonToken.FIELD_NAME ) {
                String name = p.getCurrentName();
                p.nextToken();
                m.put( name, value( p ) );
            }
            return m;
        }
        if( t == JsonToken.START_ARRAY ) {
            List<Object> l = new ArrayList<>();
            while( p.nextToken() != JsonToken.END_ARRAY )
                l.add( value( p ) );
            return l;
        }
        if( t == JsonToken.VALUE_NULL ) return null;
        if( t.isNumeric() ) return p.getNumberValue();
        if( t.isBoolean() ) return p.getBooleanValue();
        return p.getText();
    }

    private static void reply( HttpExchange ex, int status, String json ) throws IOException {
        ex.getResponseHeaders().add( "Content-Type", "application/json" );
        reply( ex, status, json.getBytes( StandardCharsets.UTF_8 ), null );
    }
    /** apiResult goes in the Dropbox-API-Result header, with non-ASCII characters escaped as \\uXXXX. */
    private static void reply( HttpExchange ex, int status, byte[] body, String apiResult ) throws IOException {
        if( apiResult != null ) {
            StringBuilder sb = new StringBuilder();
            for( char c : apiResult.toCharArray() )
                sb.append( c < 0x80 ? String.valueOf( c ) : String.format( "\\u%04x", (int)c ) );
            ex.getResponseHeaders().add( "Dropbox-API-Result", sb.toString() );
        }
        ex.sendResponseHeaders( status, body.length == 0 ? -1 : body.length );
        ex.getResponseBody().write( body );
        ex.close();
    }
}
