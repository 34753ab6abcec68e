/*
 * Runs the Dropbox OAuth2 sign-in on behalf of another app and returns the resulting access token
 * to it. An intent with AUTH_REQ_ACTION and an app_package extra starts the flow in onResume. When
 * Dropbox hands control back, the next onResume reads the token, and sendBackToken launches the
 * caller's main activity with it. count and callingPackage survive activity recreation through the
 * saved instance state, so a second resume without a token ends the request with CANCEL.
 */
package com.seldatix.commander.dbx;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dropbox.core.android.Auth;

public class AuthReqActivity extends Activity {
    private static final String TAG = "AuthReqActivity";
    /**
     * Sent in place of a token when sign-in produced none; the caller receives it under the same
     * ACCESS_TOKEN extra.
     */
    public static final String CANCEL   = "_CANCEL_";
    public static final String AUTH_REQ_ACTION = "com.seldatix.commander.dbx.AUTH_REQ";

    private String callingPackage;
    /**
     * Resumes that ended without a token: the first one starts sign-in, and any later one cancels.
     */
    private int count = 0;
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i( TAG, "Saving Instance State" );
        if( callingPackage != null )
            outState.putString( "callingPackage", callingPackage );
        outState.putInt( "count", count );
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i( TAG, "Restoring Instance State" );
        if( savedInstanceState != null ) {
            callingPackage = savedInstanceState.getString( "callingPackage" );
            count          = savedInstanceState.getInt( "count" );
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        Log.d( TAG, "Dbx plugin has been instantiated as a separated application" );

        super.onResume();

        // Auth.getOAuth2Token returns null until the Dropbox auth flow has produced a token.
        String accessToken = Auth.getOAuth2Token();
        if( accessToken != null ) {
            Log.d( TAG, "Got token!" );
            sendBackToken( accessToken );
            finish();
        }
        else 
        if( count++ > 0 ) {
            Log.w( TAG, "Too many attempts. " + count );
            sendBackToken( CANCEL );
            finish();        	
        }
        else {
            Intent intent = getIntent();
            if( intent != null && AUTH_REQ_ACTION.equals( intent.getAction() ) ) {
                callingPackage = intent.getStringExtra( "app_package" );
                Log.d( TAG, "calling Package: " + callingPackage );
                Auth.startOAuth2Authentication( this, getString( R.string.app_key ) );
            }
        }
    }
    
    void sendBackToken( String accessToken ) {
        Log.d( TAG, "Dbx security token has been obtained" );
        if( callingPackage == null ) {
            Log.e( TAG, "callingPackage is null!" );
            callingPackage = "com.seldatix.commander";
        }
        PackageManager pm = getPackageManager();
        // The token is sent only to a package signed with the same certificate as this one;
        // otherwise the activity just finishes.
        if( pm.checkSignatures( getPackageName(), callingPackage ) != PackageManager.SIGNATURE_MATCH ) {
            Log.e( TAG, "Package " + callingPackage + " is not signed as this plugin" );
            finish();
            return;
        }
        Intent intent = pm.getLaunchIntentForPackage( callingPackage );
        if( intent == null ) {
            Log.e( TAG, "Failed to find the main app" );
            finish();
            return;
        }
        intent.putExtra( "ACCESS_TOKEN", accessToken );
        startActivity( intent );
    }

}
