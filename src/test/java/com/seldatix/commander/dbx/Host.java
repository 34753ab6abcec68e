/*
 * Plays the host file manager for the Robolectric tests and HostExample. It supplies a Context
 * that reports the host's package, a package manager that lists that package beside the plug-in,
 * and a Commander whose callbacks record what the plug-in asks for. Engines run on their own
 * threads and post to a Handler on the main looper. Nothing runs that looper but until(), which
 * idles it between checks, so messages are handled only while a test waits. notifyMe keeps copies
 * in messages, which last() searches.
 */
package com.seldatix.commander.dbx;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dropbox.core.android.AuthActivity;
import com.seldatix.commander.Commander;
import com.seldatix.commander.adapters.Engine;
import com.seldatix.commander.dbx.standin.DropboxStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host file manager's part, for the tests and the example: its package, installed beside the
 * plug-in, its Commander, and its main thread, run by hand. Dropbox is the stand-in over a folder.
 */
class Host implements Commander {
    static final String PACKAGE = "com.seldatix.commander";
    final Context ctx;
    final DropboxStandIn dropbox;
    final List<Engine>  engines = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();
    /**
     * Job threads add to asked (askOnFileExist runs on the caller's thread) while the test thread
     * reads both lists.
     */
    final List<Intent>  issued = Collections.synchronizedList( new ArrayList<>() );
    final List<String>  asked = Collections.synchronizedList( new ArrayList<>() );
    Uri     navigated, opened;
    /**
     * Set by the test, read on job threads: what askOnFileExist returns, 4 unless a test sets
     * another.
     */
    volatile int answer = 4;
    volatile boolean stopOnAsk;
    /**
     * The last -3 or -2 message, set by notifyMe; read() clears it, then waits for it.
     */
    Message readDone;
    /**
     * Every engine message comes back through the main looper to notifyMe.
     */
    private final Handler handler = new Handler( Looper.getMainLooper() ) {
        @Override
        public void handleMessage( Message msg ) { notifyMe( msg ); }
    };

    /** The host's package is signed as the plug-in unless signedAlike is false. */
    Host( File account, boolean signedAlike ) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The plug-in sees this package name, not the test application's.
        ctx = new ContextWrapper( app ) {
            @Override
            public String getPackageName() { return PACKAGE; }
        };
        ShadowPackageManager pm = shadowOf( app.getPackageManager() );
        Signature sig = new Signature( "0a0b0c0d" );
        // The plug-in's package gets sig, and the host's gets the same one or, when signedAlike is
        // false, another; aPackageSignedOtherwiseGetsNoToken depends on that.
        pm.getInternalMutablePackageInfo( app.getPackageName() ).signatures = new Signature[] { sig };
        PackageInfo host = new PackageInfo();
        host.packageName = PACKAGE;
        host.signatures = new Signature[] { signedAlike ? sig : new Signature( "01020304" ) };
        pm.installPackage( host );
        // A launcher activity for the host package: the one that signIn's result is sent to.
        ComponentName main = new ComponentName( PACKAGE, PACKAGE + ".Main" );
        pm.addActivityIfNotPresent( main );
        IntentFilter launcher = new IntentFilter( Intent.ACTION_MAIN );
        launcher.addCategory( Intent.CATEGORY_LAUNCHER );
        pm.addIntentFilterForActivity( main, launcher );
        // Starting the server also routes https requests for Dropbox hosts to it, through
        // DropboxHosts.
        dropbox = new DropboxStandIn( account );
    }

    DropboxAdapter adapter() {
        // init(this) makes this Host the adapter's Commander, receiving its engines, errors and
        // questions.
        DropboxAdapter a = (DropboxAdapter)dbx.createInstance( ctx );
        a.init( this );
        return a;
    }
    /** An adapter signed in as the plug-in leaves it: with a token in its preferences. */
    DropboxAdapter signedIn() throws Exception {
        // The sign-in page answers with a redirect whose oauth_token_secret is a token the server
        // now accepts; k and state only shape that redirect.
        String token = Uri.parse( browse( "https://www.dropbox.com/1/connect?k=k&state=s" ) ).getQueryParameter( "oauth_token_secret" );
        ctx.getSharedPreferences( "dbx", 0 ).edit().putString( "ACCESS_TOKEN", token ).commit();
        return adapter();
    }

    /** Reads the folder and waits for the reader's answer, or for a sign-in request. */
    Message read( DropboxAdapter a, String path ) {
        readDone = null;
        // A sign-in request arrives as a new issued intent instead of a message, and read then
        // returns null.
        int before = issued.size();
        a.readSource( Uri.parse( "dbx:" + path ), "back" );
        until( () -> readDone != null || issued.size() > before );
        return readDone;
    }
    /** Shows every row, as the list view does. */
    void show( DropboxAdapter a ) {
        for( int p = 0; p < a.getCount(); p++ )
            a.getView( p, null, null );
    }
    int position( DropboxAdapter a, String name ) {
        // Starts at 1 to skip '..'; a name not listed fails the test.
        for( int p = 1; p < a.getCount(); p++ )
            if( name.equals( a.getItemName( p, false ) ) ) return p;
        throw new AssertionError( name + " is not listed" );
    }

    /**
     * Sign-in from the AUTH_REQ intent: starts the activity that it resolves to, plays the browser for
     * the SDK's AuthActivity, then resumes the first. Returns what was sent to the host's launcher.
     */
    Intent signIn( Intent authReq ) throws Exception {
        // AuthActivity.result is static, so an earlier sign-in's result is cleared first.
        AuthActivity.result = null;
        String name = ctx.getPackageManager().resolveActivity( authReq, 0 ).activityInfo.name;
        ActivityController<? extends Activity> req =
                Robolectric.buildActivity( Class.forName( name ).asSubclass( Activity.class ), authReq ).setup();
        Intent toAuth = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
        // AuthActivity in turn starts a browser on the sign-in URL.
        ActivityController<AuthActivity> auth = Robolectric.buildActivity( AuthActivity.class, toAuth ).setup();
        Intent browser = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
        // Follows that URL to the server and hands the redirect, a db-<key> URI, back to
        // AuthActivity as a browser would.
        auth.newIntent( new Intent( Intent.ACTION_VIEW, Uri.parse( browse( browser.getDataString() ) ) ) );
        // The second resume sends the SDK's result on to the host's launcher, which is what this
        // method returns.
        req.pause().resume();
        return shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
    }
    /** Where the page sends the browser. */
    static String browse( String url ) throws Exception {
        HttpURLConnection c = (HttpURLConnection)new URL( url ).openConnection();
        // The redirect target uses the app's own scheme, so it is read from the header rather than
        // followed.
        c.setInstanceFollowRedirects( false );
        return c.getHeaderField( "Location" );
    }

    /** Runs the main thread until the engines are done and their messages handled. */
    void finish() {
        // Both are needed: a live engine can still post, and an idle looper with a live engine is
        // not the end.
        until( () -> engines.stream().noneMatch( Thread::isAlive ) && shadowOf( Looper.getMainLooper() ).isIdle() );
    }
    void until( BooleanSupplier done ) {
        // 60 s limit, so a job that never ends fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 60000;
        while( true ) {
            shadowOf( Looper.getMainLooper() ).idle();
            if( done.getAsBoolean() ) return;
            assertTrue( "timed out", System.currentTimeMillis() < end );
            try { Thread.sleep( 5 ); } catch( InterruptedException e ) { throw new AssertionError( e ); }
        }
    }
    /** The text of the last message with that code. */
    String last( int code ) {
        // Newest first, so after several jobs the latest report wins; null if no message has that
        // code.
        for( int i = messages.size() - 1; i >= 0; i-- )
            if( messages.get( i ).what == code ) return (String)messages.get( i ).obj;
        return null;
    }

    @Override public void issue( Intent in, int ret ) { issued.add( in ); }
    @Override public void startEngine( Engine e ) {
        // Set before start, so the first messages already reach the main looper.
        e.setHandler( handler );
        engines.add( e );
        e.start();
    }
    /**
     * Added directly, not posted: it is in messages at once but never becomes readDone.
     */
    @Override public void showError( String msg ) { messages.add( Message.obtain( handler, -2, msg ) ); }
    @Override public void Navigate( Uri uri, Object crd, String positionTo ) { navigated = uri; }
    @Override public void Open( Uri uri, Object crd ) { opened = uri; }
    @Override public void notifyMe( Message msg ) {
        // The looper recycles msg after handleMessage returns, so a copy is kept.
        Message copy = Message.obtain( msg );
        messages.add( copy );
        if( msg.what == -3 || msg.what == -2 ) readDone = copy;
    }
    @Override public int askOnFileExist( String msg ) {
        asked.add( msg );
        // The user stops the job while the question is up.
        if( stopOnAsk ) Thread.currentThread().interrupt();
        return answer;
    }
}
