/*
 * Creates a folder named by the caller inside the adapter's current Dropbox path, then reports
 * either a localized error text with the exception details or a null message through sendProgress.
 */
package com.seldatix.commander.dbx;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.seldatix.commander.utils.Utils;

class MkDirEngine extends DropboxEngineBase {
    public MkDirEngine( DropboxAdapter da, String name_ ) {
        super( da );
        name = name_;
    }
    @Override
    public void run() {
        try {
            files.createFolder( Utils.mbAddSl( this.adapter.getPath() ) + name );
        }
        catch( CreateFolderErrorException e ) {
            sendProgress( ctx.getString( Utils.RR.cant_md.r(), name ) + "\n" + e.toString(), -2 );
            return;
        }
        catch( DbxException e ) {
            sendProgress( ctx.getString( Utils.RR.cant_md.r(), name ) + "\n" + e.toString(), -2 );
            return;
        }
        sendProgress( null, -4 );
    }
    private String name;
}
