/*
 * Loads the native libraries. Two are loaded when the class initializes, and load() then picks the
 * NEON or plain decoder and lily pair based on the native hasNeon check.
 */
package com.belrebex.catcheye.jni;

public class Module
{
    static
    {
        System.loadLibrary( "module" );
        System.loadLibrary( "dra" );
    }

    public static void load()
    {
        // hasNeon is native, so it can only resolve once the libraries from the static block are
        // loaded, and Java runs that block before load() starts.
        if( hasNeon() )
        {
            System.loadLibrary( "decoder-neon" );
            System.loadLibrary( "lily-neon" );
        }
        else
        {
            System.loadLibrary( "decoder" );
            System.loadLibrary( "lily" );
        }
    }

    public static native boolean hasNeon();
}
