/*
 * Each test builds its own Host over the temporary folder and checks one sign-in outcome.
 * unsigned() starts three of them from an adapter whose first read asked for sign-in.
 * DropboxStandIn accepts only tokens its sign-in page issued, so any other stored token is refused
 * like a revoked one.
 */
package com.seldatix.commander.dbx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dropbox.core.android.AuthActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** Sign-in through AuthReqActivity and the SDK's AuthActivity, against the stand-in's sign-in page. */
@RunWith( RobolectricTestRunner.class )
public class SignInTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;

    private DropboxAdapter unsigned( boolean signedAlike ) throws Exception {
        Files.write( new File( tmp.getRoot(), "a.txt" ).toPath(), "abc".getBytes() );
        host = new Host( tmp.getRoot(), signedAlike );
        DropboxAdapter a = host.adapter();
        // No token yet: the read returns null because a sign-in intent was issued instead.
        assertNull( host.read( a, "/" ) );
        assertEquals( AuthReqActivity.AUTH_REQ_ACTION, host.issued.get( 0 ).getAction() );
        return a;
    }
    @After
    public void stop() { host.dropbox.stop(); }

    @Test
    public void storesTheTokenAndTheNextReadLists() throws Exception {
        DropboxAdapter a = unsigned( true );
        Intent back = host.signIn( host.issued.get( 0 ) );
        assertEquals( Host.PACKAGE, back.getComponent().getPackageName() );
        assertTrue( a.handleActivityResult( 0, 0, back ) );
        assertEquals( back.getStringExtra( "ACCESS_TOKEN" ),
                      host.ctx.getSharedPreferences( "dbx", 0 ).getString( "ACCESS_TOKEN", null ) );
        assertEquals( -3, host.read( a, "/" ).what );
        // a.txt plus the '..' row.
        assertEquals( 2, a.getCount() );
    }

    @Test
    public void aSecondResumeWithoutATokenCancelsAndStopsAsking() throws Exception {
        DropboxAdapter a = unsigned( true );
        AuthActivity.result = null;
        // Started without the browser step, so AuthActivity holds no result when this activity
        // resumes.
        ActivityController<AuthReqActivity> req = Robolectric.buildActivity( AuthReqActivity.class, host.issued.get( 0 ) ).setup();
        assertEquals( AuthActivity.class.getName(),
                      shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity().getComponent().getClassName() );
        req.pause().resume();
        Intent back = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
        assertEquals( AuthReqActivity.CANCEL, back.getStringExtra( "ACCESS_TOKEN" ) );
        assertFalse( a.handleActivityResult( 0, 0, back ) );
        // After the cancel, readSource returns true and issues no second sign-in request.
        assertTrue( a.readSource( null, null ) );
        assertEquals( 1, host.issued.size() );
    }

    @Test
    public void aPackageSignedOtherwiseGetsNoToken() throws Exception {
        unsigned( false );
        // Nothing is sent to the host's launcher when the host package's signature differs.
        assertNull( host.signIn( host.issued.get( 0 ) ) );
    }

    @Test
    public void aRevokedTokenStartsSignInAgain() throws Exception {
        host = new Host( tmp.getRoot(), true );
        host.ctx.getSharedPreferences( "dbx", 0 ).edit().putString( "ACCESS_TOKEN", "revoked" ).commit();
        // The server never issued "revoked", so it answers 401, and the read ends in a sign-in
        // request naming the host package.
        assertNull( host.read( host.adapter(), "/" ) );
        assertEquals( Host.PACKAGE, host.issued.get( 0 ).getStringExtra( "app_package" ) );
    }
}
