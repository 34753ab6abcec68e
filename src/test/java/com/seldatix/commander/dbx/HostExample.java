/*
 * A fresh Host has no token, so the first read returns null after issuing the sign-in request.
 * signIn plays that request through, and its result goes to handleActivityResult before the second
 * read. Entries print from row 1, past '..': folders with a slash, files with size and local date
 * and time.
 */
package com.seldatix.commander.dbx;

import android.os.Message;

import com.seldatix.commander.adapters.CommanderAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The start: does the file manager's part, as Host does it for the tests. It serves the folder in
 * dbx.folder (default: a few files it makes) as the Dropbox account, signs in through AuthReqActivity
 * and prints the listing of dbx.path (default "/"). Run by the README's command, not by the tests.
 */
@RunWith( RobolectricTestRunner.class )
public class HostExample {
    @Test
    public void run() throws Exception {
        String dir = System.getProperty( "dbx.folder" ), path = System.getProperty( "dbx.path", "/" );
        File folder = dir != null ? new File( dir ) : Files.createTempDirectory( "dbx" ).toFile();
        if( dir == null ) {
            // Times in seconds, as DropboxJobsTest.write takes them.
            DropboxJobsTest.write( folder, "Notes/todo.txt", "milk, bread", 1700000000 );
            DropboxJobsTest.write( folder, "hello.txt", "Hello, Dropbox!", 1710000000 );
        }
        Host host = new Host( folder, true );
        DropboxAdapter a = host.adapter();
        Message done = host.read( a, path );
        if( done == null ) {
            System.out.println( "Signing in through " + host.issued.get( 0 ).getAction() );
            a.handleActivityResult( 0, 0, host.signIn( host.issued.get( 0 ) ) );
            done = host.read( a, path );
        }
        System.out.println( done.what == -3 ? "dbx:" + path : "Failed: " + done.obj );
        // Row 0 is '..'.
        for( int p = 1; p < a.getCount(); p++ ) {
            CommanderAdapter.Item item = (CommanderAdapter.Item)a.getItem( p );
            System.out.println( item.dir ? String.format( "  %-32s %12s", item.name + "/", "folder" )
                    : String.format( "  %-32s %12d  %tF %<tT", item.name, item.size, item.date ) );
        }
        host.dropbox.stop();
    }
}
