// Stand-in for the host file manager's API, which the real plug-in compiles against; the host ships it.
package com.seldatix.commander.adapters;

import android.content.Context;
import android.net.Uri;
import android.util.SparseBooleanArray;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The host's local-folder adapter. Plug-ins copy into the folder that its toString() names; the
 * host's own listing and file work are not part of this stand-in.
 */
public class FSAdapter extends CommanderAdapterBase {
    private final File dir;

    public FSAdapter( Context ctx_, File dir_ ) {
        super( ctx_ );
        dir = dir_;
    }
    @Override public String  toString() { return dir.getAbsolutePath(); }
    @Override public String  getScheme() { return "file"; }
    @Override public void    setUri( Uri uri ) {}
    @Override public Uri     getUri() { return Uri.fromFile( dir ); }
    @Override public boolean readSource( Uri uri, String pass_back_on_done ) { return false; }
    @Override public String  getItemName( int position, boolean full ) { return null; }
    @Override public Uri     getItemUri( int position ) { return null; }
    @Override public Object  getItem( int position ) { return null; }
    @Override public void    openItem( int position ) {}
    @Override public void    createFolder( String name ) {}
    @Override public boolean createFile( String fileURI ) { return false; }
    @Override public boolean deleteItems( SparseBooleanArray cis ) { return false; }
    @Override public boolean renameItem( int position, String new_name, boolean full ) { return false; }
    @Override public void    reqItemsSize( SparseBooleanArray cis ) {}
    @Override public boolean copyItems( SparseBooleanArray cis, CommanderAdapter to, boolean move ) { return false; }
    @Override public Engines.IReciever getReceiver() { return null; }
    @Override public Item    getItem( Uri uri ) { return null; }
    @Override public InputStream  getContent( Uri uri, long skip_bytes ) { return null; }
    @Override public OutputStream saveContent( Uri uri ) { return null; }
    @Override public void    closeStream( Closeable stream ) {}
}
