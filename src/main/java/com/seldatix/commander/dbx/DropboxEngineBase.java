/*
 * Base for the Dropbox engines. At construction it captures the adapter's file-request object and
 * context, plus an optional array of selected Metadata. adapter.client must therefore be non-null
 * whenever an engine is created.
 */
package com.seldatix.commander.dbx;

import android.content.Context;

import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.Metadata;
import com.seldatix.commander.adapters.Engine;

class DropboxEngineBase extends Engine {
    protected DropboxAdapter adapter;
    protected Context        ctx;
    protected DbxUserFilesRequests files;
    protected Metadata[] list;

    protected DropboxEngineBase( DropboxAdapter adapter_ ) {
        this( adapter_, null );
    }
    protected DropboxEngineBase( DropboxAdapter adapter_, Metadata[] list_ ) {
        adapter = adapter_;
        files   = adapter.client.files();
        ctx     = adapter.ctx;
        list    = list_;
    }
    @Override
    public void finalize() {
    }
}
