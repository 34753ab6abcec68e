// Stand-in for the host file manager's API, which the real plug-in compiles against; the host ships it.
package com.seldatix.commander.utils;

import android.content.Context;
import android.net.Uri;

import com.seldatix.commander.R;

import java.io.File;
import java.net.URLConnection;
import java.util.Locale;

public final class Utils {
    /** The host's strings that plug-ins show. */
    public enum RR {
        not_supported( R.string.not_supported ), copy_err( R.string.copy_err ), file_exist( R.string.file_exist ),
        cant_md( R.string.cant_md ), interrupted( R.string.interrupted ), deleting( R.string.deleting ),
        failed( R.string.failed ), sz_folder( R.string.sz_folder ), sz_dirnum( R.string.sz_dirnum ),
        sz_dirsfx_p( R.string.sz_dirsfx_p ), sz_dirsfx_s( R.string.sz_dirsfx_s ), sz_file( R.string.sz_file ),
        sz_files( R.string.sz_files ), sz_Nbytes( R.string.sz_Nbytes ), sz_bytes( R.string.sz_bytes ),
        sz_lastmod( R.string.sz_lastmod ), moved( R.string.moved ), copied( R.string.copied ),
        cant_del( R.string.cant_del ), fail_del( R.string.fail_del ), rtexcept( R.string.rtexcept ),
        retrieving( R.string.retrieving ), uploading( R.string.uploading );

        private final int id;
        RR( int id_ ) { id = id_; }
        public int r() { return id; }
    }

    public static boolean str( String s ) { return s != null && s.length() > 0; }

    /** A file name as one encoded path segment. */
    public static String escapePath( String name ) { return Uri.encode( name ); }

    /** The extension with its dot, or "" when the name has none. */
    public static String getFileExt( String name ) {
        if( name == null ) return "";
        int dot = name.lastIndexOf( '.' );
        return dot > name.lastIndexOf( '/' ) ? name.substring( dot ) : "";
    }
    public static String getMimeByExt( String ext ) {
        return str( ext ) ? URLConnection.guessContentTypeFromName( "f" + ext.toLowerCase( Locale.ROOT ) ) : null;
    }
    public static String mbAddSl( String path ) {
        return path == null ? "/" : path.endsWith( "/" ) ? path : path + "/";
    }
    public static String getHumanSize( long size ) {
        if( size < 1024 ) return size + " B";
        int unit = (63 - Long.numberOfLeadingZeros( size )) / 10;
        return String.format( Locale.ROOT, "%.1f %sB", size / (double)( 1L << unit * 10 ), " KMGTPE".charAt( unit ) );
    }
    public static String getOpReport( Context ctx, int total, int verb_id ) {
        return ctx.getString( verb_id, total );
    }
    public static File[] getListOfFiles( String[] uris ) {
        File[] list = new File[uris.length];
        for( int i = 0; i < uris.length; i++ )
            list[i] = new File( uris[i].startsWith( "file:" ) ? Uri.parse( uris[i] ).getPath() : uris[i] );
        return list;
    }
}
