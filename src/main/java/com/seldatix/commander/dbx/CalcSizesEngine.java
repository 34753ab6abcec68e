/*
 * Sums the sizes of Dropbox entries by listing folders over the network, then reports a localized
 * text summary. run calls the recursive getSizes, which fills the num, dirs and depth counters as
 * it goes, and builds the message from those counters. A stop request makes getSizes return -1 at
 * every level, so no size lines are added to the report.
 */
package com.seldatix.commander.dbx;

import android.text.format.Formatter;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.seldatix.commander.utils.Utils;

import java.util.List;

/**
 * Walks the selected Dropbox entries recursively, then reports the file count and total size. Files
 * add to num; the folders found inside the selected ones add to dirs.
 */
class CalcSizesEngine extends DropboxEngineBase {
    private int   num = 0;
    private int   dirs = 0;
    /**
     * Recursion level of getSizes; 0 means the selected entries themselves, so selected folders
     * are not counted in dirs.
     */
    private int   depth = 0;

    CalcSizesEngine( DropboxAdapter a, Metadata[] es ) {
        super( a, es );
    }
    @Override
    public void run() {
        try {
            long tot_len = getSizes( list );
            StringBuffer sb = new StringBuffer();
            if( list.length == 1 ) {
                Metadata e = list[0];
                if( e instanceof FolderMetadata ) {
                    sb.append( ctx.getString( Utils.RR.sz_folder.r(), e.getName(), num ) );
                    // Above 1, dirs picks the plural suffix; at exactly 1 it picks the singular
                    // one.
                    if( dirs > 0 )
                        sb.append( ctx.getString( Utils.RR.sz_dirnum.r(), dirs, 
                                   ctx.getString( dirs > 1 ? Utils.RR.sz_dirsfx_p.r() : Utils.RR.sz_dirsfx_s.r() ) ) );
                }
                else
                    sb.append( ctx.getString( Utils.RR.sz_file.r(), e.getName() ) );
            }
            else
                sb.append( ctx.getString( Utils.RR.sz_files.r(), num ) );
            if( tot_len > 0 )
                sb.append( ctx.getString( Utils.RR.sz_Nbytes.r(), Formatter.formatFileSize( ctx, tot_len ).trim() ) );
            // Below 1024 bytes the formatted size already shows the byte count, so the exact
            // figure is added only for larger totals; 2048, for example, adds both the formatted
            // size and 2048.
            if( tot_len > 1024 )
                sb.append( ctx.getString( Utils.RR.sz_bytes.r(), tot_len ) );
            if( list.length == 1 ) {
                Metadata m = list[0];
                if( m instanceof FileMetadata ) {
                    sb.append( ctx.getString( Utils.RR.sz_lastmod.r() ) );
                    sb.append( " " );
                    sb.append( ((FileMetadata)m).getServerModified() );
                    sb.append( "\nrev: " );
                    sb.append( ((FileMetadata)m).getRev() );
                }
            }
            sendReport( sb.toString() );
            super.run();
        }
        catch( Exception e ) {
            // Failures are reported as progress with -2, not as a report.
            sendProgress( e.getMessage(), -2 );
        }
        finally {
            finalize();
        }
    }
    protected final long getSizes( Metadata[] es ) throws Exception
    {
        long tot_len = 0;
        for( int i = 0; i < es.length; i++ ) {
            // -1 marks a stop, and every caller returns it unchanged, dropping the partial sum.
            if( isStopReq() ) return -1;

            final Metadata e = es[i];

            if( e instanceof FolderMetadata ) {
                if( depth > 0 ) dirs++;
                ListFolderResult r = files.listFolder( e.getPathLower() );
                List<Metadata> list = r.getEntries();
                if( list != null ) {
                    // Later pages are appended, as ListEngine does.
                    while( r.getHasMore() ) {
                        r = files.listFolderContinue( r.getCursor() );
                        list.addAll( r.getEntries() );
                    }
                    Metadata[] entries = new Metadata[list.size()];
                    list.toArray( entries );
                    // depth is raised only around the recursive call, so only nested folders count
                    // in dirs.
                    depth++;
                    long len = getSizes( entries );
                    depth--;
                    if( len < 0 ) return -1;
                    tot_len += len;
                }
            }
            else {
                // Any entry that is not a folder is taken as a file here.
                num++;
                tot_len += ((FileMetadata)e).getSize();
            }
        }
        return tot_len;
    }
}
