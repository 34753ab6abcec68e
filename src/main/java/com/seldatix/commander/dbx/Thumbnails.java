/*
 * Background thread that fills in thumbnails for an adapter's items, downloading image previews
 * from Dropbox and sharing them through a static cache keyed by lower-cased path. Each pass claims
 * items under their own lock by setting thumb_pending. It marks non-images as no_thumb and
 * otherwise reuses a cached drawable or downloads a new one via createThumbnail. A handler message
 * follows each item that gains a thumbnail. When a pass leaves items unresolved, the thread waits
 * on the adapter's monitor until notified, and it ends when every slot counts as resolved, on the
 * twelfth failed download, or on interrupt.
 */
package com.seldatix.commander.dbx;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.GetThumbnailBuilder;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.seldatix.commander.adapters.CommanderAdapter.Item;
import com.seldatix.commander.utils.Utils;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class Thumbnails extends Thread {
    /**
     * Message code posted to the handler. The receiving side must check for the same value.
     */
    private static final int NOTIFY_THUMBNAIL_CHANGED = 653;
    private String TAG = "DropboxThumbnails";
    /**
     * Static, so every thread instance shares it, with access guarded by synchronizing on the map.
     * Soft references let the VM reclaim drawables under memory pressure, after which get() yields
     * null and the thumbnail is fetched again.
     */
    private static final Map<String, SoftReference<Drawable>> thumbnailCache = new HashMap<String, SoftReference<Drawable>>();
    private DropboxAdapter    adapter;
    private Item          mList[];
    private Handler       handler;
    private ThumbnailSize thumb_size;

    public Thumbnails( DropboxAdapter da, Handler h, int num, int size ) {
        adapter = da;
        mList = da.getItems();
        handler = h;
        // num tells concurrent thumbnail threads apart in the thread name and the log tag.
        TAG += " " + num;
        this.setName( TAG );
        // Picks the largest thumbnail size not above size, e.g. 100 gives W64H64.
        if( size >= 128 ) {
            thumb_size = ThumbnailSize.W128H128;
        }
        else if( size >= 64 ) {
            thumb_size = ThumbnailSize.W64H64;
        }
        else {
            thumb_size = ThumbnailSize.W32H32;
        }
    }

    @Override
    public void run() {
        try {
            if( mList == null ) return;
            this.setPriority( MIN_PRIORITY );
            // Counts failed downloads over the thread's whole life and is not reset per pass.
            int fails = 0;
            for( ;; ) {
                // Items resolved in this pass, either marked no_thumb or already holding a
                // thumbnail; compared with the array length to decide whether to stop.
                int no_thumb_count = 0;
                for( int i = 0; i < mList.length; i++ ) {
                    Item item = mList[i];
                    if( item == null ) continue;
                    // Testing and setting thumb_pending under the item's lock claims the item, so
                    // another scan reaching it skips it.
                    synchronized( item ) {
                        if( item.no_thumb ) {
                            no_thumb_count++;
                            continue;
                        }
                        if( item.isThumbNail() ) {
                            no_thumb_count++;
                            continue;
                        }
                        // Claimed items are neither processed again nor counted as resolved.
                        if( item.thumb_pending ) {
                            continue;
                        }
                        item.thumb_pending = true;
                    }
                    
                    Metadata entry = null;
                    boolean    canHaveThumbnail = false;
                    // Only file entries qualify, and only when the MIME type derived from the
                    // name's extension starts with image/.
                    if( item.origin instanceof FileMetadata ) {
                        entry = (Metadata)item.origin;
                        String mimeType = Utils.getMimeByExt( Utils.getFileExt( entry.getName() ) );
                        canHaveThumbnail = mimeType != null && mimeType.startsWith( "image/" );
                    }
                    if( !canHaveThumbnail ) {
                        synchronized( item ) {
                            item.no_thumb = true;
                            item.setThumbNail( null );
                            no_thumb_count++;
                        }
                        continue;
                    }
                    
                    SoftReference<Drawable> softRef = null;
                    synchronized( thumbnailCache ) {
                        softRef = thumbnailCache.get( entry.getPathLower() );
                    }
                    // A cleared soft reference returns null, leaving the item without a thumbnail
                    // so the download below runs.
                    if( softRef != null ) item.setThumbNail( softRef.get() );
                    
                    if( !item.isThumbNail() ) {
                        if( createThumbnail( entry, item ) ) {
                            synchronized( thumbnailCache ) {
                                softRef = new SoftReference<Drawable>( item.getThumbNail() );
                                thumbnailCache.put( entry.getPathLower(), softRef );
                            }
                        }
                        else {
                            Log.w( TAG, "Failed to create a thumbnail for " + item.name );
                            synchronized( item ) {
                                // thumb_pending stays set, so later passes skip this item rather
                                // than retry it.
                                item.need_thumb = true;
                                item.setThumbNail( null );
                            }
                            // Post-increment check: failures one through eleven continue, and the
                            // twelfth sees 11 > 10 and ends the thread.
                            if( fails++ > 10 ) {
                                Log.e( TAG, "To many fails, give up" );
                                return;
                            }
                            continue;
                        }
                    }
                    // Also reached after a cache hit, so reused drawables notify the handler too.
                    if( item.isThumbNail() ) {
                        Message msg = handler.obtainMessage( NOTIFY_THUMBNAIL_CHANGED );
                        msg.sendToTarget();
                        Thread.yield();
                    }
                }
                // Null slots are skipped without being counted toward this total.
                if( no_thumb_count >= mList.length ) break;
                synchronized( adapter ) {
                    // wait releases the adapter's lock until some other code calls notify on the
                    // adapter. An interrupt leaves through the InterruptedException catch and ends
                    // the thread quietly.
                    adapter.wait();
                }
            }
        } catch( InterruptedException e ) {}
        catch( Exception e ) {
            Log.e( TAG, "", e );
        }
    }
    /**
     * Synchronized on this thread object, which allows the wait below. It fetches the thumbnail at
     * thumb_size, decodes it into a Drawable and stores it on the item, returning false for a null
     * builder, a null stream, undecodable data or any exception.
     */
    private final synchronized boolean createThumbnail( Metadata entry, Item item ) throws InterruptedException {
        DbxDownloader<FileMetadata> downloadResult = null;
        try {
            GetThumbnailBuilder gtb = adapter.client.files().getThumbnailBuilder( entry.getPathLower() );
            if( gtb == null ) return false;
            downloadResult = gtb.withSize( thumb_size ).start();
            InputStream in = downloadResult.getInputStream();
            if( in == null )
                return false;
            // An interrupt during this wait is caught by the Exception handler below and counts as
            // a failed thumbnail rather than stopping the thread.
            wait( 100 );
            Drawable dw = Drawable.createFromStream( in, item.name );
            in.close();
            downloadResult.close();
            // createFromStream returns null when the data cannot be decoded as an image.
            if( dw == null ) {
                Log.e( TAG, "Can't create a drawable from stream for the file " + item.name );
                return false;
            }
            item.setThumbNail( dw );
        }
        catch( Exception e ) {
            Log.e( TAG, e.getMessage(), e );
            return false;
        }
        finally {
            // Closing twice is harmless; this covers the early returns and failures.
            if( downloadResult != null ) downloadResult.close();
        }
        return true;
    }
}
