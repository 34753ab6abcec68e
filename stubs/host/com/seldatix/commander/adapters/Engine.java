// Stand-in for the host file manager's API, which the real plug-in compiles against; the host ships it.
package com.seldatix.commander.adapters;

import android.os.Handler;
import android.os.Message;

import com.seldatix.commander.Commander;

import java.io.File;

/**
 * A background job of an adapter. It reports to the handler that the host sets, with the codes that
 * Commander.notifyMe() lists; a progress message carries the percent in what, the second one in arg1
 * and the speed in arg2.
 */
public class Engine extends Thread {
    public  static final int CUT_LEN = 36;
    protected String  TAG = getClass().getSimpleName();
    protected Handler handler;
    protected volatile boolean stop = false;
    protected Engines.IReciever recipient;
    protected long    threadStartedAt = 0;
    private   String  errMsg;

    public void setHandler( Handler h ) { handler = h; }

    protected final void sendProgress() { send( null, -1, -1, 0, null ); }
    protected final void sendProgress( String s, int p ) { send( s, p, -1, 0, null ); }
    protected final void sendProgress( String s, int p, String cookie ) { send( s, p, -1, 0, cookie ); }
    protected final void sendProgress( String s, int p1, int p2 ) { send( s, p1, p2, 0, null ); }
    protected final void sendProgress( String s, int p1, int p2, int speed ) { send( s, p1, p2, speed, null ); }

    private void send( String s, int p1, int p2, int speed, String cookie ) {
        if( handler == null ) return;
        Message msg = handler.obtainMessage( p1, p2, speed, s );
        if( cookie != null )
            msg.getData().putString( "cookie", cookie );
        msg.sendToTarget();
    }
    /** Done, or failed with the errors gathered by error() before the report. */
    protected final void sendResult( String report ) {
        if( noErrors() )
            sendProgress( report, -4 );
        else
            sendProgress( report != null ? errMsg + "\n" + report : errMsg, -2 );
    }
    protected final void sendReport( String report ) { sendResult( report ); }

    /** The host hands the files of the folder to the recipient, moving them and dropping the folder. */
    protected final void sendReceiveReq( File dest_folder ) {
        File[] fl = dest_folder.listFiles();
        final String[] paths = new String[fl == null ? 0 : fl.length];
        for( int i = 0; i < paths.length; i++ )
            paths[i] = fl[i].getAbsolutePath();
        handler.post( new Runnable() {
            public void run() { recipient.receiveItems( paths, 3 ); }
        } );
    }
    protected final void error( String err ) { errMsg = errMsg == null ? err : errMsg + "\n" + err; }
    protected final boolean noErrors() { return errMsg == null; }
    protected final boolean isStopReq() { return stop || isInterrupted(); }
    protected final int askOnFileExist( String msg, Commander c ) { return c.askOnFileExist( msg ); }
}
