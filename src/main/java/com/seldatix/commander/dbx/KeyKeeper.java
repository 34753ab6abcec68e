/*
 * Keeps a key/secret pair in the "dbx" shared preferences, the same file in which DropboxAdapter
 * stores ACCESS_TOKEN. getKeys returns the pair only when both values are present, and null
 * otherwise.
 */
package com.seldatix.commander.dbx;

import android.content.Context;
import android.content.SharedPreferences;

public class KeyKeeper {
    private static final String ACCOUNT_PREFS_NAME = "dbx";
    private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
    private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";    
    
    public static String[] getKeys( Context context ) {
        SharedPreferences prefs = context.getSharedPreferences( ACCOUNT_PREFS_NAME, 0 );
        String key = prefs.getString( ACCESS_KEY_NAME, null );
        String secret = prefs.getString( ACCESS_SECRET_NAME, null );
        if( key != null && secret != null )
          return new String[] {key, secret};
        else
          return null;
      }

    public static void storeKeys( Context context, String key, String secret ) {
        SharedPreferences prefs = context.getSharedPreferences( ACCOUNT_PREFS_NAME, 0 );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString( ACCESS_KEY_NAME, key );
        edit.putString( ACCESS_SECRET_NAME, secret );
        edit.commit();
    }
    
    public static void clearKeys( Context context ) {
        SharedPreferences prefs = context.getSharedPreferences( ACCOUNT_PREFS_NAME, 0 );
        SharedPreferences.Editor edit = prefs.edit();
        // Empties the whole "dbx" file, so the adapter's ACCESS_TOKEN is removed along with the
        // pair.
        edit.clear();
        edit.commit();
    }
}
