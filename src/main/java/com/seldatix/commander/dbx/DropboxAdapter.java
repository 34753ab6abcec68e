/*
 * Browses a Dropbox account as a list of rows and runs file operations on it. readSource builds a
 * client from the access token kept in the "dbx" shared preferences, or asks another app for one
 * through an intent, and then starts a ListEngine thread. onReadComplete takes the fetched
 * entries, sorts them and starts thumbnail threads. Row 0 is always the parent link, and row p > 0
 * maps to entries[p-1] and items[p-1], with items filled lazily. Mkdir, delete, rename, copy and
 * size requests each start an engine through commander. getContent and saveContent keep their
 * transfer object in a field, so closeStream must follow each one to finish the upload or release
 * the download.
 */
package com.seldatix.commander.dbx;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetTemporaryLinkResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadUploader;
import com.dropbox.core.v2.files.WriteMode;
import com.seldatix.commander.adapters.CommanderAdapter;
import com.seldatix.commander.adapters.CommanderAdapterBase;
import com.seldatix.commander.adapters.Engines;
import com.seldatix.commander.adapters.FSAdapter;
import com.seldatix.commander.utils.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class DropboxAdapter extends CommanderAdapterBase implements Engines.IReciever {
    /**
     * Joined with SLS to form the root URI that setUri falls back to when a URI has no path.
     */
    private static final String      schema = "dbx:";
    private static final String TAG = "Dropbox";
    private static final String PREFS_NAME = "dbx";
    private static final int    AUTH_REQUEST_CODE = 1756;
    /**
     * Serves both as the client identifier in DbxRequestConfig and as the prefix of the
     * authentication intent action.
     */
    private static final String dbx_package    = "com.seldatix.commander.dbx";
    public Uri    uri             = null;
    public DbxClientV2 client     = null;
    /**
     * Set once the auth app answers "_CANCEL_", and never reset. From then on readSource stops
     * launching authentication for this adapter.
     */
    private boolean cancel_auth_attempts = false;
    /**
     * Holds at most one open download and one open upload. Each new getContent or saveContent call
     * overwrites these, and closeStream releases and clears them.
     */
    private DbxDownloader<FileMetadata> downloader = null;
    private UploadUploader uploader = null;
    /**
     * Parallel to entries: items[i] caches the Item for entries.get(i), which is list position
     * i+1. Slots stay null until getItem fills them.
     */
    private CommanderAdapter.Item   items[];
    private Thumbnails              thts[];
    private List<Metadata> entries;
    private Item parent_item = new Item();
    private int content_requests_counter = 0; 

    public DropboxAdapter( Context ctx_ ) {
        super( ctx_ );
    }
    public DropboxAdapter() {
        this( null );
    }
    @Override
    public boolean hasFeature( Feature feature ) {
        switch( feature ) {
        case REAL: return true;
        }
        return super.hasFeature( feature );
    }
    @Override
    public void setUri( Uri uri_ ) { 
        // A null URI is ignored and the previous one is kept. A URI with an empty path, such as
        // "dbx:", becomes the root.
        if( uri_ == null ) return;
        uri = uri_;
        if( !Utils.str( uri.getPath() ) ) uri = Uri.parse( schema + SLS );
    }
    @Override
    public Uri    getUri()   { return uri;                                            }

    /**
     * Returns "" for the root, whether the path is "/" or missing, because Dropbox API v2 names
     * the root folder with an empty path. ListEngine passes this value straight to listFolder.
     */
    public String getPath() {
        String path = uri != null ? uri.getPath() : null;
        if( path == null || path.length() <= 1 ) return "";
        return path;
    }   
    @Override
    public String toString() { return uri != null ? uri.toString() : ""; }
    
    @Override
    public boolean readSource( Uri tmp_uri, String pass_back_on_done ) {
        if( tmp_uri != null )
            setUri( tmp_uri );
        
        // With no client and no stored token, this returns true without starting a reader.
        // Authentication is launched unless it was cancelled earlier.
        if( client == null && !createClient() ) {
            if( !cancel_auth_attempts )
                startAuthentication();
            return true;
        }
        if( uri == null )
            return false;

        // Dropping items makes getItem return null for data rows until the new listing arrives.
        items = null;
        // 1 means the parent link which we shouldn't miss
        // '1' will be replaced in the onReadComplete with the '1 + number of entries'
        setCount( 1 ); 
        // ListEngine reads getPath() when its thread runs, so the URI set above decides which
        // folder is listed.
        reader = new ListEngine( readerHandler, this, pass_back_on_done );
        reader.setName( TAG + ".ListEngine" );
        reader.start();
        return true;
    }
    
    private boolean createClient() {
        // Mode 0 is MODE_PRIVATE. When no token is stored, this returns false and leaves client
        // untouched.
        SharedPreferences prefs = ctx.getSharedPreferences( PREFS_NAME, 0); 
        String token = prefs.getString( "ACCESS_TOKEN", null );
        if( token == null ) return false;
        DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder( dbx_package );
        client = new DbxClientV2( builder.build(), token );
        return true;
    }
    /**
     * Broadcasts an implicit intent whose action is dbx_package plus ".AUTH_REQ", carrying this
     * app's package so the responder can send the token back to handleActivityResult. ListEngine
     * also calls this from its worker thread when the token is rejected.
     */
    public final void startAuthentication() {
        Log.d( TAG, "Switching to dbx app" );
        Intent intent = new Intent( dbx_package+".AUTH_REQ" );
        intent.putExtra( "app_package", ctx.getPackageName() );
        intent.setFlags( Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP );
        commander.issue( intent, 0 );        
    }
    /**
     * requestCode and resultCode are not consulted. The token extra decides the outcome: a missing
     * token or "_CANCEL_" returns false, and anything else replaces client. It returns true
     * whenever the client was built without an exception.
     */
    public boolean handleActivityResult( int requestCode, int resultCode, Intent data ) {
        Log.d( TAG, "handleActivityResult(), data="+data );
        if( data == null ) {
            Log.d( TAG, "Got invalid activity result!" );
            return false;
        }
        try {
            String token = data.getStringExtra( "ACCESS_TOKEN" );
            if( token == null ) {
                Log.e( TAG, "No token" );
                return false;
            }
            if( "_CANCEL_".equals( token ) ) {
                Log.w( TAG, "Cancel auth attempts" );
                cancel_auth_attempts = true;
                return false;
            }
            DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder( dbx_package );
            client = new DbxClientV2( builder.build(), token );
            // The token is persisted under ACCESS_TOKEN only when auth() yields a non-null object.
            // createClient later reads that key on the next start.
            if( client.auth() != null ) {
                Log.d( TAG, "Authenticated. Saving the token" );
                // store the credentials in the phone's persistent local storage
                SharedPreferences prefs = ctx.getSharedPreferences( PREFS_NAME, 0); 
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString( "ACCESS_TOKEN", token );
                edit.commit();
            }
            
        } catch( Exception e ) {
            Log.e( TAG, "", e );
            return false;
        }
        return true;
    }
    @Override
    protected void onReadComplete() {
        if( reader instanceof ListEngine ) {
            entries = ((ListEngine)reader).getCollection();
            if( entries != null ) {
                int num = entries.size();
                items = new Item[num];
                setCount( num+1 );
            }
            else
                setCount( 1 );
            parentLink = "..";
            reSort();
            notifyDataSetChanged();
            startThumbnailCreation();
        }
    }
    /**
     * Sorts the entries in place through an array copy. Lists of zero or one entry are left as
     * they are. Thumbnail threads are stopped before the reorder and restarted afterwards against
     * the new order.
     */
    protected void reSort() {
        if( entries == null ) return;
        int num = entries.size();
        if( num <= 1 ) return;
        stopThumbnailCreation();
        Metadata[] la = new Metadata[num];
        entries.toArray( la );
        // Bits 0x30 of mode pick the sort key, 0x80 makes it case-insensitive and 0x40 makes it
        // descending. For example, mode 0x60 gives date order, case-sensitive, descending.
        Arrays.sort( la, new DropboxEntriesComparator( mode & 0x30,
                                                       (mode & 0x80) != 0,
                                                       (mode & 0x40) == 0 ) );
        // Cached Items belong to their old positions, so a fresh array is allocated and refilled
        // lazily.
        items = new Item[num];
        for( int i = 0; i < num; i++ )
            entries.set( i, la[i] );
        startThumbnailCreation();
    }

    @Override
    public void createFolder( String name ) {
        notify( -1 );
        commander.startEngine( new MkDirEngine( this, name ) );
    }
    @Override
    public boolean deleteItems( SparseBooleanArray cis ) {
        try {
            Metadata[] metadatas = bitsToMetadatas( cis );
            if( metadatas != null ) {
                notify( -1 );
                commander.startEngine( new DelEngine( this, metadatas ) );
                return true;
            }
        }
        catch( Exception e ) {
            commander.showError( "Exception: " + e.getMessage() );
        }
        return false;
    }
    
    @Override
    public String getItemName( int position, boolean full_names_not_supported ) {
        // Position 0 yields parentLink, and 1..entries.size() yields entry names. Null entries or
        // a higher position give null.
        if( entries != null && position <= entries.size() ) {
            if( position == 0  )
                return parentLink;
            Metadata entry = entries.get( position-1 );
            return entry.getName();
        }
        return null;
    }
    @Override
    public Uri getItemUri( int position ) {
        // Valid only for positions 1 and up. The escaped entry name is appended to the current
        // folder URI.
        Metadata entry = entries.get( position-1 );
        return uri.buildUpon().appendEncodedPath( Utils.escapePath( entry.getName() ) ).build();
    }
    
    @Override
    public void openItem( int position ) {
        // Row 0 navigates to the parent by cutting the last segment. For example, "/a/b/" loses
        // its trailing slash to become "/a/b", then "/a". "/a" becomes "", which is replaced by
        // "/". For the root "/", slen is 0 and nothing happens.
        if( position == 0 ) {
            // parent
            if( uri != null && parentLink != SLS ) {
                String path = uri.getPath();
                int slen = path.length() - 1;
                if( slen > 0 ) {
                    if( path.charAt( slen ) == SLC )
                        path = path.substring( 0, slen );
                    String parent_path = path.substring( 0, path.lastIndexOf( SLC ) );
                    if( parent_path.length() == 0 )
                        parent_path = SLS;
                    Uri parent = uri.buildUpon().encodedPath( parent_path ).build();
                    commander.Navigate( parent, null, uri.getLastPathSegment() );
                }
            }
            return;
        }
        // Rejects positions past the cached array. items is null before a listing completes.
        if( items == null || position < 0 || position > items.length ) return;
        Item item = items[position-1]; // items and entries should have compatible structure
        
        if( item.dir )
            commander.Navigate( uri.buildUpon().appendEncodedPath( Utils.escapePath( item.name ) ).build(), null, null );
        else {
            String ext = Utils.getFileExt( entries.get( position-1 ).getName() );
            String mime = Utils.getMimeByExt( ext );
            // Audio and video are handed to commander as dbx URIs. Every other file type goes
            // through a temporary Dropbox link below.
            if( mime != null && (mime.startsWith( "audio/" ) || mime.startsWith( "video/" ))  ) {
                commander.Open( getItemUri( position ), null );
                return;
            }
            // The link request is a network call, so it runs in doInBackground off the main
            // thread. onPostExecute then fires ACTION_VIEW on the main thread. Failures are only
            // logged and nothing is opened.
            new AsyncTask<String, Void, Uri>() {
                @Override protected Uri doInBackground(String... strings) {
                    try {
                        GetTemporaryLinkResult res = client.files().getTemporaryLink(strings[0]);
                        if( res == null ) return null;
                        String url = res.getLink();
                        if( url != null ) 
                            return Uri.parse( url );
                    } catch( Exception e ) {
                        Log.e( TAG, "", e );
                    }
                    return null;
                }
                @Override protected void onPostExecute(Uri uri) {
                    if( uri != null ) {
                        Intent intent = new Intent( Intent.ACTION_VIEW );
                        intent.setData( uri );
                        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
                                         Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
                        commander.issue( intent, 0 );
                    }
                }
            }.execute( entries.get( position-1 ).getPathLower() );  
        }
    }

    /**
     * Holds the adapter weakly, so the static tht_handler does not keep a discarded adapter alive.
     * Every message just refreshes the list.
     */
    static class ThTHandler extends Handler {
        private WeakReference< DropboxAdapter > wra;
        public ThTHandler( DropboxAdapter ra ) {
            wra = new WeakReference< DropboxAdapter >( ra );
        }
        @Override
        public void handleMessage( Message msg ) {
            DropboxAdapter ra = wra.get();
            if( ra != null )
                ra.notifyDataSetChanged();
        }
    }
    /**
     * Static, and bound again to each adapter that starts thumbnails, so that its threads refresh it.
     */
    static Handler tht_handler;

    @Override
    public void reqItemsSize( SparseBooleanArray cis ) {
        try {
            Metadata[] metadatas = bitsToMetadatas( cis );
            if( metadatas == null || metadatas.length == 0 ) return;
            notify( -1 );
            commander.startEngine( new CalcSizesEngine( this, metadatas ) );
        }
        catch( Exception e ) {}
    }
    
    @Override
    public Object getItem( int position ) {
        try {
            if( position == 0 ) {
                parent_item.name = parentLink;
                return parent_item;
            }
            if( entries == null || items == null || position > items.length ) return null;
            Item item = items[position-1];
            if( item == null ) {
                item = new Item();
                items[position-1] = item;
            }
            fillItem( entries.get( position-1 ), item );
            return item;
        }
        catch( Exception e ) {
            Log.e( TAG, "", e );
            return null;
        }
    }

    /**
     * Only FileMetadata carries a size and date. For folders, dir is true and those fields keep
     * whatever the Item already had.
     */
    public void fillItem( Metadata entry, Item item ) {
        try {
            item.origin = entry;
            item.dir = entry instanceof FolderMetadata;
            if( !item.dir ) {
                item.size = ((FileMetadata)entry).getSize();
                item.date = ((FileMetadata)entry).getServerModified();
            }
            item.name = entry.getName();
        }
        catch( Exception e ) {
            Log.e( TAG, "", e );
        }
    }
    
    public final CommanderAdapter.Item[] getItems() { return items; }

    @Override
    public boolean renameItem( int position, String new_name, boolean full_names_not_supported ) {
        if( position > 0 && position <= entries.size() ) {
            if( full_names_not_supported ) {
                notify( s( Utils.RR.not_supported.r() ), -2 );
                return false;
            }
            notify( -1 );
            commander.startEngine( new RenEngine( this, entries.get( position-1 ), new_name ) );
            return true;
        }
        return false;
    }    
    @Override
    public boolean copyItems( SparseBooleanArray cis, CommanderAdapter to, boolean move ) {
        try {
            Metadata[] metadatas = bitsToMetadatas( cis );
            if( metadatas == null ) {
                notify( s( Utils.RR.copy_err.r() ), -2 );
                return false;
            }
            File temp_dest_dir = null;
            Engines.IReciever target = null;
            if( to instanceof FSAdapter ) {
                String FS_dest_dir = to.toString();
                temp_dest_dir = new File( FS_dest_dir );
                if( !temp_dest_dir.exists() ) temp_dest_dir.mkdirs();
                if( !temp_dest_dir.isDirectory() )
                    throw new RuntimeException( ctx.getString( Utils.RR.file_exist.r(), FS_dest_dir ) );
            }
            else {
                String tf = createTempDir();
                temp_dest_dir = new File( tf );
                target = to.getReceiver();
            }
            notify( -1 );
            CopyFromEngine we = new CopyFromEngine( commander, this, metadatas, temp_dest_dir, move, target );
            commander.startEngine( we );
            return true;
        }
        catch( Exception e ) {
            notify( "Exception: " + e.getMessage(), -2 );
        }
        return false;
    }

    // Receiver implementation
    @Override
    public Engines.IReciever getReceiver() { return this; }
    @Override
    public boolean receiveItems( String[] source_uris, int move_mode ) {
        try {
            if( source_uris == null || source_uris.length == 0 ) {
                notify( s( Utils.RR.copy_err.r() ), -2 );
                return false;
            }
            File files[] = Utils.getListOfFiles( source_uris );
            if( files == null || files.length == 0 ) {
                notify( "Something wrong with the files", -2 );
                return false;
            }
            notify( -1 );
            CopyToEngine we = new CopyToEngine( commander, this, files, move_mode );
            commander.startEngine( we );
            return true;
        }
        catch( Exception e ) {
            notify( "Exception: " + e.getMessage(), -2 );
        }
        return false;
    }

    @Override
    public String getScheme() { return "dbx"; }
    
    /**
     * Makes two passes: one counts the checked keys to size the array, the next fills it. Keys are
     * list positions, so key k maps to entries[k-1]. For example, {1:true, 3:false, 4:true} gives
     * [entries[0], entries[3]]. Any exception, for instance from key 0, returns null.
     */
    private final Metadata[] bitsToMetadatas( SparseBooleanArray cis ) {
        try {
            int num_of_checked = 0;
            for( int i = 0; i < cis.size(); i++ ) {
                if( cis.valueAt( i ) )
                    num_of_checked++;
            }
            Metadata[] metadatas = new Metadata[num_of_checked];
            int dest = 0;
            for( int i = 0; i < cis.size(); i++ ) {
                if( cis.valueAt( i ) )
                    metadatas[dest++] = entries.get( cis.keyAt( i )-1 );
            }
            return metadatas;
        }
        catch( Exception e ) {
            Log.e( TAG, "", e );
        }
        return null;
    }
    
    @Override
    public boolean createFile( String fileURI ) {
        return false;
    }

    @Override
    public CommanderAdapter.Item getItem( Uri uri ) {
        if( uri == null ) return null;
        if( client == null )
            createClient();
        try {
            Metadata md = client.files().getMetadata( uri.getPath() );
            CommanderAdapter.Item item = new CommanderAdapter.Item();
            fillItem( md, item );
            return item;
        }
        catch( Exception e ) {
            Log.e( TAG, uri.toString(), e );
        }
        return null;
    }
    @Override
    public InputStream getContent( Uri uri, long skip_bytes ) {
        if( client == null )
            createClient();
        try {
            // Kept in a field so closeStream can close it after the caller finishes reading. The
            // server starts the stream at skip_bytes.
            downloader = client.files().downloadBuilder( uri.getPath() ).range( skip_bytes ).start();
            if( downloader == null ) return null;
            return downloader.getInputStream();
        }
        catch( Exception e ) {
            Log.e( TAG, uri.toString(), e );
        }
        return null;       
    }
    @Override
    public OutputStream saveContent( Uri uri ) {
        try {
            if( client == null )
                createClient();
            uploader = client.files().uploadBuilder( uri.getPath() ).withMode( WriteMode.OVERWRITE ).start();
            return uploader.getOutputStream();
        }
        catch( DbxException e ) {
            Log.e( TAG, uri != null ? "Uri: " + uri.toString() : "", e );
        }       
        return null;
    }
    @Override
    public void closeStream( Closeable stream ) {
        try {
            if( uploader != null )
                uploader.finish();
            else
                stream.close();
        }
        catch( Exception e ) {
            Log.e( TAG, "", e );
        }
        finally { 
            if( downloader != null ) {
                downloader.close();
                downloader = null;
            }
            if( uploader != null ) {
                uploader.close();
                uploader = null;
            }
        }
    }
    
    /**
     * The next readSource then rebuilds the client from the stored token, or starts authentication
     * again.
     */
    public final void invalidate() {
        client = null;
    }

    protected final void stopThumbnailCreation() {
        if( thts != null )
            for( Thumbnails th : thts )
                if( th != null ) th.interrupt();
    }
    
    /**
     * Does nothing without items or with a thumbnail size of zero or less. It restarts four
     * Thumbnails threads, passing each its index, the image width and a handler bound to this
     * adapter.
     */
    protected final void startThumbnailCreation() {
        // Here we're running in the context of the main thread
        try {
            if( items == null ) return;
            if( thumbnail_size_perc <= 0 ) return;
            // tht_handler is static, so it is rebound whenever a different adapter starts
            // thumbnails.
            if( tht_handler == null || ((ThTHandler)tht_handler).wra.get() != this )
                tht_handler = new ThTHandler( this );
            stopThumbnailCreation();
            thts = new Thumbnails[4];
            int size = getImgWidth();
            for( int i = 0; i < thts.length; i++ ) {
                thts[i] = new Thumbnails( this, tht_handler, i, size );
                thts[i].start();
                Thread.sleep( 10 ); // let this guy go first
            }
        } catch( InterruptedException e ) {
            Log.e( TAG, "WTF?", e );
        }
    }
}
