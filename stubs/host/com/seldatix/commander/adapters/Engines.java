// Stand-in for the host file manager's API, which the real plug-in compiles against; the host ships it.
package com.seldatix.commander.adapters;

public class Engines {
    public interface IReciever {
        /** move_mode: bit 1 moves (the sources are deleted), bit 2 also deletes their folder. */
        boolean receiveItems( String[] uris, int move_mode );
    }
}
