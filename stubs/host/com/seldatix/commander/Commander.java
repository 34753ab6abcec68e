// Stand-in for the host file manager's API, which the real plug-in compiles against; the host ships it.
package com.seldatix.commander;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import com.seldatix.commander.adapters.Engine;

/**
 * The host's side, as the adapters see it. The host implements it and hands it to each adapter.
 */
public interface Commander {
    void issue( Intent in, int ret );
    void startEngine( Engine e );
    void showError( String msg );
    void Navigate( Uri uri, Object crd, String positionTo );
    void Open( Uri uri, Object crd );
    /** Messages of an adapter and its reader: what is -1 started or progress, -2 failed (obj the text),
     *  -3 read done (data "cookie" the pass_back_on_done), -4 done (obj the report, if any). */
    void notifyMe( Message msg );
    /** Asked from an engine's thread; the answer is 1 abort, 2 replace or 4 skip. */
    int askOnFileExist( String msg );
}
