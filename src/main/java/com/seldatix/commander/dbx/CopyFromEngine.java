/*
 * Downloads selected Dropbox files and folders into a local folder, rebuilding the folder tree; in
 * move mode it deletes each source once it has been copied. run holds a Wi-Fi lock for the whole
 * job and calls the recursive copyFiles. It then either sends a copied or moved report or, when a
 * recipient is set, hands the destination folder to it. copyFiles records failures through error()
 * and stops its level with break; the caller checks noErrors() after each subfolder, so one
 * failure ends every level above it. Progress comes from SendProgressFileOutputStream, which
 * counts bytes as the download writes them.
 */
package com.seldatix.commander.dbx;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.seldatix.commander.Commander;
import com.seldatix.commander.adapters.CommanderAdapterBase;
import com.seldatix.commander.adapters.Engines;
import com.seldatix.commander.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

class CopyFromEngine extends DropboxEngineBase {
    /**
     * Percent per byte of the current file; a 400-byte file, for example, gives 0.25.
     */
    public double        cur_conv;
    public String        cur_f_size;
    public String        cur_fn;
    public String        cur_op_s;
    private Commander    commander;
    private File         dest_folder;
    private boolean      move;
    /**
     * Files skipped at the file-exists prompt; move mode compares this count before and after a
     * subfolder to decide whether the source folder may be deleted.
     */
    private int          kept = 0;
    private WifiManager.WifiLock wifiLock;

    CopyFromEngine( Commander c, DropboxAdapter a, Metadata[] files, File df, boolean m, Engines.IReciever r ) {
        super( a, files );
        commander   = c;
        dest_folder = df;
        move        = m;
        recipient   = r;
        WifiManager wm = (WifiManager)ctx.getSystemService( Context.WIFI_SERVICE );
        // High-performance mode from API 12 on, plain full mode before that.
        wifiLock = wm.createWifiLock( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : 
                                                                                                               WifiManager.WIFI_MODE_FULL, TAG );
        // The lock is not reference counted, so the single release() in run frees it no matter how
        // often acquire ran.
        wifiLock.setReferenceCounted( false );
    }

    @Override
    public void run() {
        try {
            wifiLock.acquire();
            int num = copyFiles( list, "" );
            
            if( recipient == null )
                sendResult( Utils.getOpReport( ctx, num, move ? Utils.RR.moved.r() : Utils.RR.copied.r() ) );
            else {
                sendReceiveReq( dest_folder );
            }
        }
        catch( InterruptedException e ) {
            Log.e( TAG, null, e );
            error( ctx.getString( Utils.RR.interrupted.r() ) );
        }
        catch( Exception e ) {
            Log.e( TAG, null, e );
            error( ctx.getString( Utils.RR.failed.r(), e.getLocalizedMessage() ) );
        }
        finally {
            finalize();
            wifiLock.release();
        }
    }

    /**
     * Copies the entries into dest_folder under the relative path ppath, which ends with a
     * separator below the top level, and returns how many were handled. Each copied file and each
     * finished folder counts once, so a folder with two files gives 3; skipped files are not
     * counted.
     */
    private final int copyFiles( Metadata[] list, String ppath ) throws InterruptedException
    {
        int num = 0;
        FileOutputStream fos = null;
        final int count = list.length;
        try {
            for( int i = 0; i < count; i++ ) {
                // This exception is caught by the method's own catch below, so it ends up as an
                // error() report.
                if( stop || isInterrupted() ) 
                    throw new Exception( ctx.getString( Utils.RR.interrupted.r() ) );
                Metadata e = list[i];
                String fn = e.getName(); 
                String dest_full_fn = ppath + fn;
                if( e instanceof FolderMetadata ) {
                    FolderMetadata folder = (FolderMetadata)e;
                    File new_folder = new File( dest_folder, dest_full_fn );
                    // mkdir fails on an existing folder, and that is accepted; only a missing or
                    // non-directory path is an error.
                    if( !new_folder.mkdir() && (!new_folder.exists() || !new_folder.isDirectory()) ) {
                        error( ctx.getString( Utils.RR.cant_md.r(), new_folder.getCanonicalPath() ) );
                        break;
                    }
                    // recursion!
                    ListFolderResult r = files.listFolder( folder.getPathLower() );
                    if( r == null ) {
                        error( ctx.getString( Utils.RR.failed.r(), dest_full_fn ) );
                        break;
                    }
                    List<Metadata> subList = r.getEntries();
                    if( subList == null ) {
                        error( ctx.getString( Utils.RR.failed.r(), dest_full_fn ) );
                        break;
                    }
                    // Later pages are appended, as ListEngine does.
                    while( r.getHasMore() ) {
                        r = files.listFolderContinue( r.getCursor() );
                        subList.addAll( r.getEntries() );
                    }
                    Metadata[] ces = new Metadata[subList.size()];
                    subList.toArray( ces );
                    int kept_before = kept;
                    // The recursive count is added even when the subfolder stopped early.
                    num += copyFiles( ces, dest_full_fn + CommanderAdapterBase.SLS );
                    // In move mode a source folder is deleted only after its whole subtree copied
                    // with no errors, no stop and no skipped file.
                    if( !noErrors() || stop ) break;
                    if( move && kept == kept_before )
                        files.delete( folder.getPathLower() );
                }
                else
                if( e instanceof FileMetadata ) {
                    FileMetadata     file = (FileMetadata)e;
                    File dest_file = new File( dest_folder, dest_full_fn );
                    if( dest_file.exists() ) {
                        int res = askOnFileExist( ctx.getString( Utils.RR.file_exist.r(), dest_file.getAbsolutePath() ), commander );
                        // 1: stop copying, 4: skip this file, 2: replace the existing file. A
                        // stopped or skipped file stays, and so do the folders above it.
                        if( res == 1 ) { stop = true; break; }
                        if( res == 4 ) { kept++; continue; }
                        if( res == 2 && !dest_file.delete() ) {
                            error( ctx.getString( Utils.RR.cant_del.r(), dest_file.getAbsoluteFile() ) );
                            break;
                        }
                    }
                    Long fl = file.getSize();
                    String fl_s = fl != null ? Utils.getHumanSize( fl.longValue() ) : "";
                    cur_fn = fn;
                    int fl_len = fn.length();
                    // Names longer than CUT_LEN are shown as an ellipsis followed by their last
                    // CUT_LEN characters.
                    cur_op_s = ctx.getString( Utils.RR.retrieving.r(), fl_len > CUT_LEN ? "…" + cur_fn.substring( fl_len - CUT_LEN ) : cur_fn );
                    cur_f_size = fl_s;
                    cur_conv = 100.0/file.getSize();
                    // Writes to this stream feed progress updates while the download runs.
                    fos = new SendProgressFileOutputStream( dest_file, file.getSize(), cur_op_s );
                    DbxDownloader<FileMetadata> dbxDownloader = files.download( file.getPathLower() );
                    try {
                        dbxDownloader.download( fos );
                    }
                    catch( Exception ex_dl ) {
                        Log.e( TAG, e.getPathLower(), ex_dl );
                        error( ctx.getString( Utils.RR.fail_del.r(), cur_fn ) );
                        // The partial file is removed and the rest of this level is dropped.
                        dest_file.delete();
                        break;
                    }
                    finally {
                        // fos is set to null so the outer finally does not close it a second time.
                        fos.close(); fos = null;
                        dbxDownloader.close();
                    }
                    // The source file is deleted only after its download finished without an
                    // exception.
                    if( move ) 
                        files.delete( file.getPathLower() );
                }
                num++;
            }
        }
        catch( RuntimeException ex ) {
            ex.printStackTrace();
            error( ctx.getString( Utils.RR.rtexcept.r(), cur_fn, ex.getMessage() ) );
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            error( ex.getMessage() );
        }
        finally {
            if( fos != null )
                try { fos.close(); } catch( IOException e ) {}
        }
        return num;
    }
    
    /**
     * A FileOutputStream that reports download progress; only the three-argument write is
     * overridden, so only bytes written through it are counted.
     */
    private class SendProgressFileOutputStream extends FileOutputStream {
        private long    fileLen = 0;
        private long    startTime;
        private long    curFileDone = 0, secDone = 0;
        private String  progressMessage = null;
        
        public SendProgressFileOutputStream( File file, long fileLen, String progressMessage ) throws FileNotFoundException {
            super( file );
            this.progressMessage = progressMessage;
            this.fileLen = fileLen;
        }
        @Override
        public void write( byte[] b, int off, int len ) throws IOException {
            super.write( b, off, len );
            report( len );
        }
        /**
         * Sends progress on the first call, when the file is complete, or when more than 300 ms
         * have passed since the last send. startTime begins at 0, so the first call always sends.
         * Speed is bytes per second over the window; 250000 bytes in 500 ms, for example, gives
         * 500000.
         */
        public final void report( int done_now )
        {
            curFileDone += done_now;
            secDone += done_now;
            long cur_time = System.currentTimeMillis();
            long delta = cur_time - startTime;
            if( curFileDone == 0 || curFileDone == fileLen || delta > 300 ) {
                int speed = delta > 0 ? (int)(1000 * secDone / delta) : 0;
                sendProgress( progressMessage, (int)(100.0 * curFileDone / fileLen), -1, speed );
                startTime = cur_time;
                secDone = 0;
            }
        }
    }
}
