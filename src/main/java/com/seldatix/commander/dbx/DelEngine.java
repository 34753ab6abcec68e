/*
 * Deletes the given Dropbox entries one by one on a background thread, showing progress per entry
 * and finally a count of what was deleted; a stop request or any failure ends the job and is shown
 * as progress with code -2.
 */
package com.seldatix.commander.dbx;

import com.dropbox.core.v2.files.Metadata;
import com.seldatix.commander.utils.Utils;

class DelEngine extends DropboxEngineBase {
    private int so_far = 0;
    public DelEngine( DropboxAdapter a, Metadata[] arr ) {
        super( a, arr );
    }
    public void run() {
        try {
            int dc = deleteFiles( list );
            sendResult( dc > 0 ? "Deleted files/folders: "+dc : "Nothing was deleted" );
            super.run();
        }
        catch( Exception e ) {
            sendProgress( e.getMessage(), -2 );
        }
        finally {
            finalize();
        }
    }    
    private final int deleteFiles( Metadata[] list ) throws Exception {
        if( list == null )
            return 0;
        int i = 0, len = list.length;
        // Percent per entry: with 4 entries, entry index 2 shows 50.
        double pcpi = 100. / len;
        for( i = 0; i < len; i++ ) {
            if( stop || isInterrupted() )
                throw new Exception( ctx.getString( Utils.RR.interrupted.r() ) );
            Metadata md = list[i];
            sendProgress( ctx.getString( Utils.RR.deleting.r(), md.getName() ), so_far, (int)( i * pcpi ) );
            // Each entry is deleted by its lower-case path.
            files.delete( md.getPathLower() );
        }
        so_far += i;
        return i;
    }
}
