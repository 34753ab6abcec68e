/*
 * Runs the plug-in's jobs the way the host starts them, each test against its own DropboxStandIn
 * serving a temporary account folder. start() fills that folder with known names, contents and
 * times. A test lists a folder with listed() and picks rows by name through host.position and
 * checked(). It then starts a job and calls host.finish(), which waits for the engine threads and
 * handles their messages. Finally it checks the files on disk, and host.last(code) for the
 * reported text.
 */
package com.seldatix.commander.dbx;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.util.SparseBooleanArray;

import com.seldatix.commander.adapters.CommanderAdapter;
import com.seldatix.commander.adapters.FSAdapter;
import com.seldatix.commander.dbx.standin.DropboxStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

/** The plug-in's jobs as the host starts them, against the Dropbox stand-in over a folder. */
@RunWith( RobolectricTestRunner.class )
public class DropboxJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File root, local;
    private Host host;

    @Before
    public void start() throws Exception {
        // account is served as the Dropbox root; local is a plain folder used as the FSAdapter
        // target and as the upload source.
        root = tmp.newFolder( "account" );
        local = tmp.newFolder( "local" );
        // Times are in seconds, so a.txt at 1000 s, song.mp3 at 2000 s and B.txt at 3000 s fix the
        // date order; the contents fix the sizes, e.g. a.txt holds 3 bytes.
        write( root, "Docs/note.txt", "hello", 1 );
        write( root, "Docs/Sub/deep.txt", "deep", 1 );
        write( root, "B.txt", "abc", 3000 );
        write( root, "a.txt", "xyz", 1000 );
        write( root, "song.mp3", "0123456789", 2000 );
        // A real image, so the thumbnail route can decode it. Its time, 4000000 ms or 4000 s, is
        // the latest of the files, and as a 40 by 30 PNG it is larger than the 10-byte song.mp3.
        ImageIO.write( new BufferedImage( 40, 30, BufferedImage.TYPE_INT_RGB ), "png", new File( root, "Photo.PNG" ) );
        new File( root, "Photo.PNG" ).setLastModified( 4000000 );
        host = new Host( root, true );
    }
    @After
    public void stop() {
        host.dropbox.stop();
        // PAGE is a JVM-wide system property, so a page size set by one test would otherwise carry
        // over to the next.
        System.clearProperty( DropboxStandIn.PAGE );
    }
    static File write( File dir, String name, String text, long seconds ) throws Exception {
        File f = new File( dir, name );
        f.getParentFile().mkdirs();
        Files.write( f.toPath(), text.getBytes() );
        // setLastModified takes milliseconds, hence seconds * 1000.
        f.setLastModified( seconds * 1000 );
        return f;
    }
    static String text( File f ) throws Exception { return new String( Files.readAllBytes( f.toPath() ) ); }
    private SparseBooleanArray checked( DropboxAdapter a, String... names ) {
        SparseBooleanArray cis = new SparseBooleanArray();
        // Positions count the '..' row at 0, as host.position does.
        for( String n : names ) cis.put( host.position( a, n ), true );
        return cis;
    }
    private DropboxAdapter listed( String path ) throws Exception {
        DropboxAdapter a = host.signedIn();
        // -3 is the code Host.read waits for on success; null would mean a sign-in request was
        // issued instead.
        assertEquals( -3, host.read( a, path ).what );
        return a;
    }

    @Test
    public void loadsThePlugin() {
        CommanderAdapter a = dbx.createInstance( host.ctx );
        // A bare "dbx:" comes back as the root, "dbx:/".
        a.setUri( Uri.parse( "dbx:" ) );
        assertEquals( "dbx", a.getScheme() );
        assertEquals( "dbx:/", a.getUri().toString() );
        assertTrue( a.hasFeature( CommanderAdapter.Feature.REAL ) );
    }

    @Test
    public void listsAFolderPageByPage() throws Exception {
        // With two entries a page, the five root entries arrive in pages of 2, 2 and 1, so the
        // listing must follow list_folder/continue to the end.
        System.setProperty( DropboxStandIn.PAGE, "2" );
        DropboxAdapter a = listed( "/" );
        // The second argument of readSource, "back" in Host.read, comes back in the result's data
        // under cookie.
        assertEquals( "back", host.readDone.getData().getString( "cookie" ) );
        // Five entries plus the '..' row.
        assertEquals( 6, a.getCount() );
        CommanderAdapter.Item item = (CommanderAdapter.Item)a.getItem( host.position( a, "a.txt" ) );
        assertEquals( 3, item.size );
        // 1000 s from start(), as 1000000 ms.
        assertEquals( 1000000, item.date.getTime() );
        assertTrue( ((CommanderAdapter.Item)a.getItem( host.position( a, "Docs" ) )).dir );
        assertEquals( "..", a.getItemName( 0, false ) );
    }

    @Test
    public void sortsFoldersFirstThenByTheKey() throws Exception {
        DropboxAdapter a = listed( "/" );
        // Expected rows 1 to 5 per mode. 0 compares names with case, so B and P sort before a; 128
        // ignores case; 192 is 128 reversed; 144 sorts by size, where a.txt and B.txt tie at 3
        // bytes; 160 sorts by date, 1000 s to 4000 s; 176 sorts by extension: mp3, PNG, txt. Docs
        // always comes first.
        String[][] orders = {
            { "0",    "Docs", "B.txt", "Photo.PNG", "a.txt", "song.mp3" },
            { "128",  "Docs", "a.txt", "B.txt", "Photo.PNG", "song.mp3" },
            { "192",  "Docs", "song.mp3", "Photo.PNG", "B.txt", "a.txt" },
            { "144",  "Docs", "a.txt", "B.txt", "song.mp3", "Photo.PNG" },
            { "160",  "Docs", "a.txt", "song.mp3", "B.txt", "Photo.PNG" },
            { "176",  "Docs", "song.mp3", "Photo.PNG", "a.txt", "B.txt" } };
        for( String[] order : orders ) {
            a.setMode( Integer.parseInt( order[0] ) );
            String[] names = new String[5];
            // Row 0 is '..', so the five entries are rows 1 to 5.
            for( int p = 1; p <= 5; p++ ) names[p - 1] = a.getItemName( p, false );
            assertEquals( "mode " + order[0], Arrays.asList( order ).subList( 1, 6 ), Arrays.asList( names ) );
        }
    }

    @Test
    public void opensFoldersTheParentMediaAndOtherFiles() throws Exception {
        DropboxAdapter a = listed( "/" );
        host.show( a );
        // A folder is navigated to, not opened.
        a.openItem( host.position( a, "Docs" ) );
        assertEquals( "dbx:/Docs", host.navigated.toString() );
        // The media file goes to the host's Open by its dbx URI.
        a.openItem( host.position( a, "song.mp3" ) );
        assertEquals( "dbx:/song.mp3", host.opened.toString() );
        // Any other file leads to an intent that arrives later, so the test waits for it.
        a.openItem( host.position( a, "a.txt" ) );
        host.until( () -> !host.issued.isEmpty() );
        Intent view = host.issued.get( 0 );
        assertEquals( Intent.ACTION_VIEW, view.getAction() );
        // The intent's data is the temporary link, which DropboxStandIn serves from its /link/
        // route without a token.
        try( InputStream in = new URL( view.getDataString() ).openStream() ) {
            assertEquals( "xyz", new String( in.readAllBytes() ) );
        }
        // Row 0 of /Docs/ is '..', which navigates to the parent, the root.
        host.read( a, "/Docs/" );
        a.openItem( 0 );
        assertEquals( "dbx:/", host.navigated.toString() );
    }

    @Test
    public void createsAFolderAndReportsAnExistingName() throws Exception {
        DropboxAdapter a = listed( "/Docs" );
        a.createFolder( "New" );
        host.finish();
        assertTrue( new File( root, "Docs/New" ).isDirectory() );
        assertNull( host.last( -2 ) );
        // DropboxStandIn matches names whatever their case, so sub clashes with the existing Sub
        // and create_folder answers with a conflict.
        a.createFolder( "sub" );
        host.finish();
        // -2 is the code of showError, and of failed reads in Host.
        assertTrue( host.last( -2 ).startsWith( "Can't create the folder sub" ) );
    }

    @Test
    public void deletesTheCheckedItems() throws Exception {
        DropboxAdapter a = listed( "/" );
        // Docs goes with its contents, yet the report counts only the two checked items.
        assertTrue( a.deleteItems( checked( a, "Docs", "a.txt" ) ) );
        host.finish();
        assertFalse( new File( root, "Docs" ).exists() );
        assertFalse( new File( root, "a.txt" ).exists() );
        assertTrue( new File( root, "B.txt" ).exists() );
        assertEquals( "Deleted files/folders: 2", host.last( -4 ) );
    }

    @Test
    public void renamesInItsFolderAndShowsTheServersMessageOnAClash() throws Exception {
        DropboxAdapter a = listed( "/Docs" );
        assertTrue( a.renameItem( host.position( a, "note.txt" ), "Memo.txt", false ) );
        host.finish();
        assertEquals( "hello", text( new File( root, "Docs/Memo.txt" ) ) );
        assertFalse( new File( root, "Docs/note.txt" ).exists() );
        // Memo.txt now exists, so move answers 409 with a user message, which the adapter shows
        // after "Failed: "; Sub stays in place.
        assertTrue( a.renameItem( host.position( a, "Sub" ), "Memo.txt", false ) );
        host.finish();
        assertEquals( "Failed: There is already a file or folder named Memo.txt.", host.last( -2 ) );
        assertTrue( new File( root, "Docs/Sub" ).isDirectory() );
    }

    @Test
    public void reportsSizesOfFoldersAndFiles() throws Exception {
        // One entry a page, so every folder walk goes through list_folder/continue once per entry.
        System.setProperty( DropboxStandIn.PAGE, "1" );
        DropboxAdapter a = listed( "/" );
        a.reqItemsSize( checked( a, "Docs" ) );
        host.finish();
        // note.txt has 5 bytes and Sub/deep.txt has 4: 2 files, 1 subfolder, 9 B.
        assertEquals( "Folder Docs: 2 files, 1 subfolder\nSize: 9 B", host.last( -4 ) );
        a.reqItemsSize( checked( a, "a.txt", "B.txt" ) );
        host.finish();
        assertEquals( "2 files\nSize: 6 B", host.last( -4 ) );
        a.reqItemsSize( checked( a, "a.txt" ) );
        host.finish();
        // The rev is the file time in ms as at least nine hex digits: 1000000 ms gives 0000f4240.
        // 1000 s after the epoch falls in 1970, and (?s) lets .* cross lines.
        assertTrue( host.last( -4 ), host.last( -4 ).matches( "(?s)File a.txt\nSize: 3 B\nModified: .*1970.*\nrev: [0-9a-f]{9,}" ) );
    }

    @Test
    public void copiesDownToALocalFolder() throws Exception {
        System.setProperty( DropboxStandIn.PAGE, "1" );
        DropboxAdapter a = listed( "/" );
        assertTrue( a.copyItems( checked( a, "Docs", "a.txt" ), new FSAdapter( host.ctx, local ), false ) );
        host.finish();
        // Folders count as items: Docs, note.txt, Sub, deep.txt and a.txt make 5. Copying (false)
        // leaves the root's files.
        assertEquals( "5 items copied", host.last( -4 ) );
        assertEquals( "hello", text( new File( local, "Docs/note.txt" ) ) );
        assertEquals( "deep", text( new File( local, "Docs/Sub/deep.txt" ) ) );
        assertEquals( "xyz", text( new File( local, "a.txt" ) ) );
        assertTrue( new File( root, "Docs/note.txt" ).exists() );
    }

    @Test
    public void movesDownAskingOnExistingFiles() throws Exception {
        // Each of these clashes with an item moved down below; Docs/Sub/deep.txt does not.
        write( local, "a.txt", "old", 1 );
        write( local, "B.txt", "old", 1 );
        write( local, "Docs/note.txt", "old", 1 );
        DropboxAdapter a = listed( "/" );
        // answer is still 4: both questions, for a.txt and Docs/note.txt, leave the clashing files
        // as they were, while Sub, which clashes with nothing, is moved out of the root.
        a.copyItems( checked( a, "a.txt", "Docs" ), new FSAdapter( host.ctx, local ), true );
        host.finish();
        assertEquals( "old", text( new File( local, "a.txt" ) ) );
        assertTrue( new File( root, "a.txt" ).exists() );
        assertTrue( new File( root, "Docs/note.txt" ).exists() );
        assertFalse( new File( root, "Docs/Sub" ).exists() );
        // With answer 1, only one more question comes (2 to 3), for B.txt, and note.txt stays in
        // the root.
        host.answer = 1;
        a.copyItems( checked( a, "B.txt", "Docs" ), new FSAdapter( host.ctx, local ), true );
        host.finish();
        assertTrue( new File( root, "Docs/note.txt" ).exists() );
        assertEquals( 3, host.asked.size() );
        // With answer 2, both clashes are asked (3 to 5) and overwritten, and the moved items
        // leave the root, Docs included.
        host.answer = 2;
        a.copyItems( checked( a, "B.txt", "Docs" ), new FSAdapter( host.ctx, local ), true );
        host.finish();
        assertEquals( 5, host.asked.size() );
        assertEquals( "hello", text( new File( local, "Docs/note.txt" ) ) );
        assertEquals( "abc", text( new File( local, "B.txt" ) ) );
        assertEquals( "deep", text( new File( local, "Docs/Sub/deep.txt" ) ) );
        assertFalse( new File( root, "B.txt" ).exists() );
        assertFalse( new File( root, "Docs" ).exists() );
    }

    @Test
    public void copiesToAnotherAdapter() throws Exception {
        DropboxAdapter from = listed( "/Docs" ), to = listed( "/" );
        assertTrue( from.copyItems( checked( from, "note.txt", "Sub" ), to, false ) );
        host.finish();
        assertEquals( "hello", text( new File( root, "note.txt" ) ) );
        assertEquals( "deep", text( new File( root, "Sub/deep.txt" ) ) );
        assertTrue( new File( root, "Docs/note.txt" ).exists() );
        assertNull( host.last( -2 ) );
    }

    @Test
    public void uploadsFilesAndFolders() throws Exception {
        // dir is the folder UpDir, holding in.txt.
        File file = write( local, "up.txt", "up", 1 ), dir = write( local, "UpDir/in.txt", "in", 1 ).getParentFile();
        DropboxAdapter a = listed( "/Docs" );
        // The last argument is 0 here, and the source is kept; with 1, in the next test, it is
        // removed.
        assertTrue( a.getReceiver().receiveItems( new String[] { file.getPath(), dir.getPath() }, 0 ) );
        host.finish();
        // up.txt, UpDir and in.txt.
        assertEquals( "3 items copied", host.last( -4 ) );
        assertEquals( "up", text( new File( root, "Docs/up.txt" ) ) );
        assertEquals( "in", text( new File( root, "Docs/UpDir/in.txt" ) ) );
        assertTrue( file.exists() );
    }

    @Test
    public void uploadsOverOneMiBInASessionAndMovesAskingOnExistingFiles() throws Exception {
        // 1.5 MiB, 1572864 bytes; seed 1 gives the same bytes every run.
        byte[] big = new byte[1536 * 1024];
        new Random( 1 ).nextBytes( big );
        File bigFile = new File( local, "big.bin" ), small = write( local, "a.txt", "new", 1 );
        Files.write( bigFile.toPath(), big );
        // The root already has big.bin, so its upload asks first.
        write( root, "big.bin", "old", 1 );
        DropboxAdapter a = listed( "/" );
        // First question, with the default answer 4: the root's a.txt stays xyz and the local
        // a.txt is kept.
        a.getReceiver().receiveItems( new String[] { small.getPath() }, 1 );
        host.finish();
        assertEquals( "xyz", text( new File( root, "a.txt" ) ) );
        assertTrue( small.exists() );
        host.answer = 2;
        // Second question: answer 2 would overwrite, but askOnFileExist interrupts the job's
        // thread, so big.bin stays old.
        host.stopOnAsk = true;
        a.getReceiver().receiveItems( new String[] { bigFile.getPath() }, 1 );
        host.finish();
        assertEquals( "old", text( new File( root, "big.bin" ) ) );
        host.stopOnAsk = false;
        // Third question, answered 2: all 1572864 bytes replace big.bin and, as a move, the local
        // file is deleted.
        a.getReceiver().receiveItems( new String[] { bigFile.getPath() }, 1 );
        host.finish();
        assertEquals( 3, host.asked.size() );
        assertArrayEquals( big, Files.readAllBytes( new File( root, "big.bin" ).toPath() ) );
        assertFalse( bigFile.exists() );
        assertEquals( "1 items moved", host.last( -4 ) );
    }

    @Test
    public void fetchesThumbnailsOfShownImages() throws Exception {
        DropboxAdapter a = listed( "/" );
        // Positions include the '..' row, while getItems() holds entries only, hence photo - 1.
        int photo = host.position( a, "Photo.PNG" );
        host.until( () -> {
            host.show( a );
            return a.getItems()[photo - 1].isThumbNail();
        } );
        // Folders and files that are not images end up marked no_thumb; the photo does not.
        host.until( () -> a.getItems()[host.position( a, "a.txt" ) - 1].no_thumb && a.getItems()[host.position( a, "Docs" ) - 1].no_thumb );
        assertFalse( a.getItems()[photo - 1].no_thumb );
    }

    @Test
    public void streamsAFile() throws Exception {
        DropboxAdapter a = host.signedIn();
        // The URI's case differs from the stored one; the item keeps the stored name, note.txt,
        // with its 5 bytes.
        CommanderAdapter.Item item = a.getItem( Uri.parse( "dbx:/docs/NOTE.txt" ) );
        assertEquals( "note.txt", item.name );
        assertEquals( 5, item.size );
        InputStream in = a.getContent( Uri.parse( "dbx:/Docs/note.txt" ), 0 );
        assertEquals( "hello", new String( in.readAllBytes() ) );
        a.closeStream( in );
        in = a.getContent( Uri.parse( "dbx:/Docs/note.txt" ), 2 );
        // Offset 2 reads from the third byte on: hello gives llo.
        assertEquals( "llo", new String( in.readAllBytes() ) );
        a.closeStream( in );
        OutputStream out = a.saveContent( Uri.parse( "dbx:/Docs/saved.txt" ) );
        out.write( "saved".getBytes() );
        a.closeStream( out );
        assertEquals( "saved", text( new File( root, "Docs/saved.txt" ) ) );
    }

    @Test
    public void keepsBothKeysOrNone() {
        KeyKeeper.storeKeys( host.ctx, "key", "secret" );
        assertArrayEquals( new String[] { "key", "secret" }, KeyKeeper.getKeys( host.ctx ) );
        // A token with no secret: getKeys gives null rather than half a pair.
        host.ctx.getSharedPreferences( "dbx", 0 ).edit().remove( "ACCESS_SECRET" ).putString( "ACCESS_TOKEN", "t" ).commit();
        assertNull( KeyKeeper.getKeys( host.ctx ) );
        KeyKeeper.clearKeys( host.ctx );
        assertTrue( host.ctx.getSharedPreferences( "dbx", 0 ).getAll().isEmpty() );
    }

    @Test
    public void invalidateRebuildsTheClientFromTheStoredToken() throws Exception {
        DropboxAdapter a = listed( "/" );
        Object client = a.client;
        // The next read must still list with the stored token, through a client object other than
        // the old one.
        a.invalidate();
        assertEquals( -3, host.read( a, "/Docs" ).what );
        assertNotNull( a.client );
        assertNotSame( client, a.client );
    }
}
