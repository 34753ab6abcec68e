/*
 * Orders Dropbox entries with folders always before files, in either direction. Within a group,
 * type 0x30 sorts by extension, 0x20 by server date of files, 0x10 by size of files, and any other
 * type by name alone. Ties fall back to name, and the final sign flips when ascending is false.
 */
package com.seldatix.commander.dbx;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.seldatix.commander.utils.Utils;

import java.util.Comparator;
import java.util.Date;

public class DropboxEntriesComparator implements Comparator<Metadata> {
    int  type;
    boolean case_ignore, ascending;

    public DropboxEntriesComparator( int type_, boolean case_ignore_, boolean ascending_ ) {
        type = type_;
        case_ignore = case_ignore_;
        ascending = ascending_;
    }
    public int compare( Metadata m1, Metadata m2 ) {
        boolean isDir1 = m1 instanceof FolderMetadata;
        boolean isDir2 = m2 instanceof FolderMetadata;
        // Returned before the final negation, so folders stay first even in descending order.
        if( isDir1 != isDir2 ) return isDir1 ? -1 : 1; // folders come first
        int result = 0;
        switch( type ) {
        case 0x30: // by extension
            if( case_ignore )
                result = Utils.getFileExt( m1.getName() ).compareToIgnoreCase( Utils.getFileExt( m2.getName() ) );
            else
                result = Utils.getFileExt( m1.getName() ).compareTo( Utils.getFileExt( m2.getName() ) );
            break;
        case 0x20: // by date
            // Folders carry no date or size. For two folders the result stays 0, and they are
            // ordered by name.
            if( !isDir1 ) {
                Date d1 = ((FileMetadata) m1).getServerModified();
                Date d2 = ((FileMetadata) m2).getServerModified();
                result = d1 != null ? d1.compareTo( d2 ) : ( d2 != null ? d2.compareTo( d1 ) : 0 );
            }
            break;
        case 0x10: // by size
            if( !isDir1 ) {
                Long l1 = ((FileMetadata) m1).getSize();
                Long l2 = ((FileMetadata) m2).getSize();
                result = (l1 == null) || (l2 == null) ? 1 : Long.compare( l1, l2 );
            }
            break;
        }
        // Ties on the key fall back to name. For example, "b.txt" and "a.txt" have the same
        // extension, so "a.txt" sorts first when ascending.
        if( result == 0 )
            result = case_ignore ? m1.getName().compareToIgnoreCase( m2.getName() ) : m1.getName().compareTo( m2.getName() );
        return ascending ? result : -result;
    }
}
