// Stand-in for the host file manager's API, which the real plug-in compiles against; the host ships it.
package com.seldatix.commander.adapters;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.SparseBooleanArray;

import com.seldatix.commander.Commander;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * What the host calls on an adapter. List positions count the parent link at 0.
 */
public interface CommanderAdapter {
    enum Feature { REAL }

    class Item {
        public String  name = "";
        public boolean dir;
        public long    size = -1;
        public Date    date;
        public Object  origin;
        public boolean no_thumb, thumb_pending, need_thumb;
        private Drawable thumbnail;

        public boolean  isThumbNail()                { return thumbnail != null; }
        public void     setThumbNail( Drawable th )  { thumbnail = th; }
        public Drawable getThumbNail()               { return thumbnail; }
    }

    void    init( Commander c );
    /** Sort mode bits: 0x30 the key (0 name, 0x10 size, 0x20 date, 0x30 extension), 0x40 descending,
     *  0x80 case-insensitive. */
    void    setMode( int mode );
    boolean hasFeature( Feature feature );
    String  getScheme();
    void    setUri( Uri uri );
    Uri     getUri();
    boolean readSource( Uri uri, String pass_back_on_done );
    String  getItemName( int position, boolean full );
    Uri     getItemUri( int position );
    void    openItem( int position );
    void    createFolder( String name );
    boolean createFile( String fileURI );
    boolean deleteItems( SparseBooleanArray cis );
    boolean renameItem( int position, String new_name, boolean full_names_not_supported );
    void    reqItemsSize( SparseBooleanArray cis );
    boolean copyItems( SparseBooleanArray cis, CommanderAdapter to, boolean move );
    Engines.IReciever getReceiver();
    Item    getItem( Uri uri );
    InputStream  getContent( Uri uri, long skip_bytes );
    OutputStream saveContent( Uri uri );
    void    closeStream( Closeable stream );
}
