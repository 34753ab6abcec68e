/*
 * Worker thread that lists the adapter's current folder. It follows listFolderContinue cursors
 * while getHasMore is true and gathers every page into one list, which getCollection exposes
 * afterwards. Failures are sent through sendProgress with -2, and a rejected token starts
 * authentication again instead.
 */
package com.seldatix.commander.dbx;

import android.os.Handler;
import android.util.Log;

import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.util.List;

class ListEngine extends DropboxEngineBase {
    private List<Metadata> entries;
    private String pass_back_on_done;

    ListEngine( Handler response, DropboxAdapter adapter, String pass_back_on_done_ ) {
        super( adapter );
        setHandler( response );
        pass_back_on_done = pass_back_on_done_;
    }
    public List<Metadata> getCollection() { 
        return entries;
    }
    @Override
    public void run() {
        try {
            Log.i( TAG, "started" );
            sendProgress();
            threadStartedAt = System.currentTimeMillis();
            if( adapter.client == null ) {
                Log.e( TAG, "adapter.client == null" );
                sendProgress( "No dropbox client instance", -2 );
                return;
            }
            // The path is read at run time. The root is requested as "".
            ListFolderResult result = files.listFolder( adapter.getPath() );
            while( true ) {
                if( result == null ) {
                    Log.e( TAG, "result == null" );
                    sendProgress( "Can't get the list of files", -2 );
                    return;
                }
                List<Metadata> pa = result.getEntries();
                // A page without entries ends the loop and keeps whatever was gathered before it.
                if( pa == null )
                    Log.w( TAG, "getEntries() returned false" );
                else {
                    // The first page's list is adopted as-is, and later pages are appended to it.
                    if( entries != null )
                        entries.addAll( pa );
                    else
                        entries = pa;
                    if( result.getHasMore() ) {
                        result = files.listFolderContinue( result.getCursor() );
                        continue;
                    }
                }
                break;
            }
            if( entries != null ) {
                sendProgress( null, -3, pass_back_on_done );
                return;
            }
        }
        catch( InvalidAccessTokenException e ) {
            // A rejected token sends the user back to authentication and reports no error.
            adapter.startAuthentication();
            return;
        }
        catch( Exception e ) {
            sendProgress( e.getLocalizedMessage(), -2 );
            return;
        }
        catch( Error e ) {
            sendProgress( e.getLocalizedMessage(), -2 );
            return;
        }
        finally {
            // Runs on every exit, including the early returns above.
            super.run();
        }
        // Reached only when no entries were gathered, for example when the first page had none.
        sendProgress( "No entries", -2 );
        Log.w( TAG, "Fail" );
    }
}
