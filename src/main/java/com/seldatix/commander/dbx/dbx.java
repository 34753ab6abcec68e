/*
 * Factory that returns a new Dropbox-backed CommanderAdapter for the given Context.
 */
package com.seldatix.commander.dbx;

import android.content.Context;

import com.seldatix.commander.adapters.CommanderAdapter;

public class dbx {
    public final static CommanderAdapter createInstance( Context ctx_ ) {
        return new DropboxAdapter( ctx_ );
    }
}
