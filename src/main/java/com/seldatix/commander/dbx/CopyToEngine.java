/*
 * Uploads a list of local files and folders into the current Dropbox folder of a DropboxAdapter on
 * a background thread, optionally deleting the sources afterwards. run() holds a Wi-Fi lock for
 * the whole job and calls copyFiles(), which walks the list recursively. For each file,
 * copyFiles() asks before replacing an existing remote file, then uploads it in one request or,
 * above 1 MiB, through chunkedUploadFile(). The upload reads through SendProgressFileInputStream,
 * which reports progress and speed as bytes are read and fails the read once a stop is requested.
 */
package com.seldatix.commander.dbx;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.UploadSessionLookupErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.seldatix.commander.Commander;
import com.seldatix.commander.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Date;

class CopyToEngine extends DropboxEngineBase {
    /**
     * Mode bits from the constructor: bit 0 sets move and bit 1 sets del_src_dir, so m = 3 moves
     * the files and then removes their parent folder.
     */
    private boolean             move      = false;
    private boolean             del_src_dir = false;
	private File[]              mList     = null;
    private WifiManager.WifiLock wifiLock = null;
    private double              cur_conv;
    /**
     * Progress text for the file being uploaded, built in copyFiles() and passed to the progress
     * stream.
     */
    private String              cur_op_s;
    private String              cur_f_size;

    /**
     * 8L << 20 is 8,388,608 bytes, the size of each start and append request of a chunked upload.
     */
    private static final long CHUNKED_UPLOAD_CHUNK_SIZE = 8L << 20; // 8MiB
	private static final int CHUNKED_UPLOAD_MAX_ATTEMPTS = 5;

    
    CopyToEngine( Commander c, DropboxAdapter a, File [] _list, int m ) {
        super( a );
        mList = _list;
        move = (m & 1) != 0;
        del_src_dir = (m & 2) != 0;
        WifiManager wifiMgr = (WifiManager)ctx.getSystemService( Context.WIFI_SERVICE );
        // High-performance Wi-Fi mode exists only from API 12 (HONEYCOMB_MR1); older systems fall
        // back to the plain full mode.
        int wifi_lock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL;
        wifiLock = wifiMgr.createWifiLock( wifi_lock, TAG );
        // Not reference counted, so the single release() in run() frees the lock however often it
        // was acquired.
        wifiLock.setReferenceCounted( false );
    }
	
    @Override
    public void run() {
        try {
            wifiLock.acquire();
            // mbAddSl makes sure the target path ends in a slash before file names are appended.
            String path = Utils.mbAddSl( adapter.getPath() );
            int ops_done = copyFiles( mList, path );
            if( del_src_dir ) {
                // The parent of the first entry is taken as the source folder for every entry;
                // File.delete() only removes it if the moves left it empty.
                File par_dir = mList[0].getParentFile();
            	if( par_dir != null )
            		par_dir.delete();
            }
    		sendResult( Utils.getOpReport( ctx, ops_done, move ? Utils.RR.moved.r() : Utils.RR.copied.r() ) );
        	// The report is sent before the base run() is called; an exception from either is
        	// shown as progress with code -2.
        	super.run();
        }
        catch( Exception e ) {
            sendProgress( e.getLocalizedMessage(), -2 );
            e.printStackTrace();
        }
        finally {
            wifiLock.release();
        }
    }	


    /**
     * Returns how many entries, folders included, were fully processed; on a stop, an abort or the
     * first failure it returns the count reached so far and records the error.
     */
    private final int copyFiles( File [] list, String root_path ) {
        int count = 0;
    	try {
            int len = list.length;
            for( int i = 0; i < len; i++ ) {
                if( stop || isInterrupted() ) {
                	error( ctx.getString( Utils.RR.interrupted.r() ) );
                	return count;
		        }
            	File file = list[i];
            	// Null or vanished entries are skipped without being counted.
            	if( file == null || !file.exists() )
            		continue;
    	        boolean dir = file.isDirectory();
                String fileName = file.getName();
    	        if( dir )
    	        	fileName += '/';
    	        String newPath = Utils.mbAddSl( root_path ) + fileName;
	            if( !dir && file.isFile() ) {
                    try {
                        // Any exception from this lookup is swallowed by the empty catch below, so
                        // the upload simply goes ahead.
                        Metadata md = files.getMetadata( newPath );
                        if( md != null ) {
                            Log.d( TAG, "Metadata of "+newPath+": "+md );
                            // Answer 1 ends the whole copy and 4 skips this file; 2 and any other
                            // answer fall through to an upload that overwrites the remote file.
                            int answ = askOnFileExist( ctx.getString( Utils.RR.file_exist.r(), newPath ), adapter.commander );
                            if( answ == 1 ) return count;
                            else
                            if( answ == 4 ) continue;
                            else
                            if( answ == 2 ) {
                                Log.w( TAG, "Replacing file "+newPath );
                            }
                        }
                    }
                    catch( Exception _e ) {
                    }
                    // Long paths keep only their last CUT_LEN characters, prefixed with an
                    // ellipsis, so the message fits the progress display.
                    cur_op_s = ctx.getString( Utils.RR.uploading.r(), file.getAbsolutePath().length() > CUT_LEN ? 
                                                        "\u2026"+file.getAbsolutePath().substring( file.getAbsolutePath().length() - CUT_LEN ) :
                                                        file.getAbsolutePath()
                                            );
                    long flen = file.length();
                    cur_f_size = Utils.getHumanSize( flen );
    	            cur_conv = 100. / flen;
                    boolean success = true; 
                    InputStream is = null;
                    try {
                        is = new SendProgressFileInputStream( file, cur_op_s );
                        // Files above 1,048,576 bytes go through the retrying chunked upload;
                        // smaller ones are sent in one request.
                        boolean use_chunked = file.length() > 1048576L;
                        if( use_chunked ) {
                            success = chunkedUploadFile( is, file, newPath );
                        }
                        else {
                            files.uploadBuilder( newPath ).
                                    withMode( WriteMode.OVERWRITE ).
                                    withClientModified( new Date( file.lastModified() ) ).
                                    start().
                                    uploadAndFinish( is );
                        }
                    }
                    catch( Exception e ) {
                        // Any upload exception stops the whole copy, so later entries are neither
                        // uploaded nor counted.
                        error( ctx.getString( Utils.RR.fail_del.r(), newPath ) );
                        Log.e( TAG, newPath, e);
                        return count;
                    }
                    finally {
                        // The stream is closed on every path, including after a failed chunked
                        // upload.
                        if( is != null )
                            try {
                                is.close();
                            }
                            catch( IOException e ) {
                            }
                    }
                    if( !success ) {
                        error( ctx.getString( Utils.RR.fail_del.r(), newPath ) );
                        return count;
                    }
                }
	            if( dir ) {
                    try {
                        // newPath carries the trailing slash added above; it is stripped because
                        // the folder is created by its bare path.
                        String f = newPath, last = f.substring( f.length() - 1 );
                        if( "/".equals( last ) )
                            f = f.substring( 0, f.length() - 1 ); 
                        files.createFolder( f );
                    }
                    catch( Exception e1 ) {
                        // A failed folder creation is only logged, so copying the folder's
                        // contents is still attempted.
                        Log.w( TAG, "createFolder() failed on "+newPath, e1 );
                    }
		            count += copyFiles( file.listFiles(), newPath );
		            // Stops the outer loop once any nested call has recorded an error.
		            if( !noErrors() )
                        break;
	            }
	            count++;
	            // In move mode each source is deleted only after its upload; a folder comes here
	            // after its children were moved and deleted, so it is empty by then.
	            if( move ) {
        			if( !file.delete() ) {
                        error( String.format( ctx.getString( Utils.RR.cant_del.r() ), file.getCanonicalPath() ) );
                        break;
	            	}
	            }
    	    }
    	}
        catch( Exception e ) {
            Log.e( TAG, "", e );
            error( e.getLocalizedMessage() );
    	}
	    return count;
    }



    /**
     * Uploads a file in chunks using multiple requests, so that a failed part can be retried.
     */
    private boolean chunkedUploadFile( InputStream is, File sourceFile, String path )
            throws Exception {

        // uploaded tracks the offset in the file up to which the server holds data and drives both
        // the stream position and the session cursor.
        long size = sourceFile.length();
        long uploaded = 0L;
        DbxException thrown = null;
        String sessionId = null;

        // Chunked uploads have 3 phases, each of which can accept uploaded bytes:
        //    (1)  Start: initiate the upload and get an upload session ID
        //    (2)  Append: add more data to the upload session, at a given offset
        //    (3)  Finish: send a commit operation and return resulting metadata
        //
        // This loop retries the upload up to CHUNKED_UPLOAD_MAX_ATTEMPTS times.
        for ( int i = 0; i < CHUNKED_UPLOAD_MAX_ATTEMPTS; ++i ) {

            if ( i > 0 ) {
                Log.d( TAG,
                        String.format( "Retrying chunked upload (%d / %d attempts)",
                                i + 1, CHUNKED_UPLOAD_MAX_ATTEMPTS )
                );
            }

            try {
                // Each attempt reads on from the first byte that the server doesn't hold yet.
                ((FileInputStream)is).getChannel().position( uploaded );

                // Start a new session if we don't have one yet.
                if ( sessionId == null ) {
                    // The start call reads at most one chunk from the stream and opens the
                    // session; later attempts reuse the session ID and resume at uploaded.
                    sessionId = files.uploadSessionStart().uploadAndFinish( is, CHUNKED_UPLOAD_CHUNK_SIZE, null ).getSessionId();
                    // Advanced by the bytes that the start call sent: a full chunk, or the whole
                    // file when it is shorter.
                    uploaded += Math.min( CHUNKED_UPLOAD_CHUNK_SIZE, size );
                }

                // Upload chunks using uploadSessionAppendV2() until the rest of the file
                // remains which should be less than or equal to  CHUNKED_UPLOAD_CHUNK_SIZE
                UploadSessionCursor cursor = new UploadSessionCursor( sessionId, uploaded );
                // For a 20 MiB file the start sends 8 MiB, one append raises uploaded to 16 MiB,
                // the loop then ends with 4 MiB remaining, and the finish call sends those 4 MiB.
                long remaining = size - uploaded;
                while ( remaining > CHUNKED_UPLOAD_CHUNK_SIZE ) {
                    files.uploadSessionAppendV2( cursor ).uploadAndFinish( is, CHUNKED_UPLOAD_CHUNK_SIZE, null );
                    uploaded += CHUNKED_UPLOAD_CHUNK_SIZE;
                    cursor = new UploadSessionCursor( sessionId, uploaded );
                    remaining = size - uploaded;
                }

                // A 3 MiB file is consumed entirely by the start call, leaving remaining at 0, so
                // the finish call sends 0 bytes.
                if( remaining < 0 ) remaining = 0;

                CommitInfo commitInfo = CommitInfo.newBuilder( path ).
                        withMode( WriteMode.OVERWRITE ).
                        withClientModified( new Date( sourceFile.lastModified() ) ).
                        build();
                // The finish call commits the file at path with overwrite mode and the local
                // modification time.
                FileMetadata metadata = files.uploadSessionFinish( cursor,
                        commitInfo ).uploadAndFinish( is, remaining, null );

                Log.d( TAG, metadata.toStringMultiline() );
                return true;
            }
            catch ( RetryException ex ) {
                // Sleeping for the server's backoff before the next attempt; an interrupt during
                // the sleep abandons the upload.
                thrown = ex;
                // RetryExceptions contain a backoff interval. Sleep at least that amount.
                try { Thread.sleep( ex.getBackoffMillis() ); }
                catch ( InterruptedException ie ) {
                    Log.d( TAG, "Interrupted during backoff.", ie );
                    throw ie;
                }
            }
            catch ( NetworkIOException ex ) { thrown = ex; }
            catch ( UploadSessionLookupErrorException ex ) {
                thrown = ex; // Process UploadSessionLookupError
                if ( ex.errorValue.isIncorrectOffset() ) {
                    // The server reports the offset it really holds; the next attempt seeks the
                    // file there and continues the same session.
                    uploaded = ex.errorValue.getIncorrectOffsetValue().getCorrectOffset();
                }
                else {
                    // We can't recover from other sorts of errors.
                    Log.d( TAG,
                            "Dropbox server responded with UploadSessionLookupError: "+ex.getMessage(),
                            thrown
                    );
                    throw thrown;
                }
            }
            catch ( UploadSessionFinishErrorException ex ) { thrown = ex; // Process UploadSessionFinishError
                if ( ex.errorValue.isLookupFailed() &&
                        ex.errorValue.getLookupFailedValue().isIncorrectOffset()) {
                    uploaded = ex.errorValue.getLookupFailedValue().getIncorrectOffsetValue().getCorrectOffset();
                }
                else {
                    // some other error occurred, give up.
                    Log.d( TAG,
                            "Cannot finish the uploading: "+ex.getMessage(),
                           thrown
                    );
                    throw thrown;
                }
            }
            catch ( DbxException ex ) {
                Log.d( TAG, "Dropbox exception: "+ex.getMessage() );
                throw ex;
            }
            catch ( IOException ex ) {
                Log.d( TAG, "Error reading from file \""+sourceFile+"\": "+ex.getMessage(), ex );
                throw ex;
            }
        }

        // We maxed out our retry attempts.
        Log.d( TAG, "Maxed out upload attempts to Dropbox. Most recent error: "+thrown.getMessage() );
        // Reached only after every attempt ended in a retryable error; the caller treats false as
        // a failed upload.
        return false;
    }

    
    /**
     * A FileInputStream that sends throttled progress updates for the current file as the Dropbox
     * client reads from it.
     */
    private class SendProgressFileInputStream extends FileInputStream {
        private long fileLen     = 0;
        private long curFileDone = 0;
        private long secDone     = 0;
        private long startTime;
        private String progressMessage = null;
        
        public SendProgressFileInputStream( File file, String msg ) throws FileNotFoundException {
            super( file );
            progressMessage = msg;
            fileLen = file.length();
        }
        //===================================================================================
        public int read( byte[] buf, int offset, int limit ) throws IOException {
            // A stop request fails the request, so no truncated file is committed.
            if( isStopReq() )
                throw new InterruptedIOException();
            // End of stream (-1) is not reported.
            int actual_read = super.read( buf, offset, limit );
            if( actual_read >= 0 )
                report( actual_read );
            return actual_read;
        }
        //===================================================================================
        public final void report( int count ) {
            curFileDone += count;
            secDone += count;
            long thisTime = System.currentTimeMillis(); 
            long doneTime = thisTime - startTime;
            // Updates are sent on the first and last byte or once more than 150 ms passed since
            // the last one; the percentage is bytes read so far over the file length.
            if( curFileDone == 0 || curFileDone == fileLen || doneTime > 150 ) {
                // Bytes since the last update scaled to one second: 300,000 bytes in 200 ms gives
                // 1,500,000 per second.
                int speed = doneTime > 0 ? (int)(1000 * secDone / doneTime) : 0;
                sendProgress( progressMessage, (int)(curFileDone * 100. / fileLen), -1, speed );
                startTime = thisTime;
                secDone = 0;
            }
        }
        //===================================================================================
        
    }
}
