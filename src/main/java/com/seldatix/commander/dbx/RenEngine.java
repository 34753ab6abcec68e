/*
 * Renames a Dropbox entry by moving it to a new name inside the same parent folder, logging any
 * failure and reporting a prefixed error text, or a null message on success.
 */
package com.seldatix.commander.dbx;

import android.util.Log;

import com.dropbox.core.LocalizedText;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.RelocationErrorException;
import com.seldatix.commander.utils.Utils;

class RenEngine extends DropboxEngineBase {
    public RenEngine( DropboxAdapter da, Metadata entry_, String new_name_ ) {
        super( da );
        entry = entry_;
        new_name = new_name_; 
    }
    @Override
    public void run() {
        try {
            String old_name = entry.getPathLower();
            // Keeps everything up to and including the last slash, so /a/b/old.txt gives /a/b/ and
            // the move target is /a/b/ followed by new_name.
            String path = old_name.substring( 0, old_name.lastIndexOf( '/' ) + 1 );
            
            files.move( old_name, path + new_name );
        }
        catch( RelocationErrorException e ) {
            Log.e( TAG, new_name, e );
            LocalizedText lt = e.getUserMessage();
            // Prefers the server's user-facing text when the exception carries one, otherwise
            // falls back to the exception's localized message.
            String msg = lt != null ? lt.getText() : e.getLocalizedMessage ();
            sendProgress( ctx.getString( Utils.RR.failed.r() ) + msg, -2 );
            return;
        }
        catch( Exception e ) {
            Log.e( TAG, new_name, e );
            sendProgress( ctx.getString( Utils.RR.failed.r() ) + e.getLocalizedMessage(), -2 );
            return;
        }
        sendProgress( null, -4 );
    }
    private Metadata entry;
    private String   new_name; 
}
