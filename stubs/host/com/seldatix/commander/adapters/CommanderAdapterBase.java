// Stand-in for the host file manager's API, which the real plug-in compiles against; the host ships it.
package com.seldatix.commander.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldatix.commander.Commander;

import java.io.File;

/**
 * The host's base of list adapters. Messages of the reader and of notify() reach the host through
 * commander.notifyMe(), on the main thread.
 */
public abstract class CommanderAdapterBase extends BaseAdapter implements CommanderAdapter {
    public  static final String SLS = "/";
    public  static final char   SLC = '/';
    public    Context   ctx;
    public    Commander commander;
    protected Engine    reader;
    protected Handler   readerHandler;
    protected int       mode = 0;
    protected int       thumbnail_size_perc = 100;
    protected String    parentLink = SLS;
    private   int       count = 0;

    protected CommanderAdapterBase( Context ctx_ ) {
        ctx = ctx_;
        readerHandler = new Handler( Looper.getMainLooper() ) {
            @Override
            public void handleMessage( Message msg ) {
                if( msg.what == -3 )
                    onReadComplete();
                if( commander != null )
                    commander.notifyMe( msg );
            }
        };
    }
    @Override
    public void init( Commander c ) { commander = c; }
    @Override
    public void setMode( int mode_ ) {
        mode = mode_;
        reSort();
        notifyDataSetChanged();
    }
    protected void reSort() {}
    protected void onReadComplete() {}
    @Override
    public boolean hasFeature( Feature feature ) { return false; }

    protected final void setCount( int n ) { count = n; }
    @Override
    public int getCount() { return count; }
    @Override
    public long getItemId( int position ) { return position; }

    /** One row a position; an item without a thumbnail wakes the threads that wait on the adapter for it. */
    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        TextView row = convertView instanceof TextView ? (TextView)convertView : new TextView( ctx );
        Item item = (Item)getItem( position );
        if( item == null ) return row;
        row.setText( item.dir ? item.name + SLS : item.name );
        row.setCompoundDrawablesWithIntrinsicBounds( item.getThumbNail(), null, null, null );
        if( !item.isThumbNail() )
            synchronized( this ) {
                notifyAll();
            }
        return row;
    }

    protected final void notify( int code ) { notify( null, code ); }
    protected final void notify( String s, int code ) {
        readerHandler.obtainMessage( code, s ).sendToTarget();
    }
    protected final String s( int id ) { return ctx.getString( id ); }

    protected final String createTempDir() {
        File dir = new File( ctx.getCacheDir(), "tmp" + System.nanoTime() );
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
    /** Thumbnail width in pixels: thumbnail_size_perc percent of 64 dp. */
    protected final int getImgWidth() {
        return (int)( ctx.getResources().getDisplayMetrics().density * 64 * thumbnail_size_perc / 100 );
    }
}
