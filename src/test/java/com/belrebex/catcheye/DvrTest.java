/*
 * Each test starts with the log deleted, builds its screen's intent with site(), drains the main
 * looper with idle(), and then checks text views and log lines.
 */
package com.belrebex.catcheye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Runs a screen against the first stand-in DVR of stubs/dvr.conf and reads what reached it from
 * DVR_LOG.
 */
@RunWith( RobolectricTestRunner.class )
public abstract class DvrTest
{
    /**
     * Read when the class loads; DVR_LOG must be set, because new File rejects null.
     */
    static final File LOG = new File( System.getenv( "DVR_LOG" ) );

    @Before
    public void clearLog()
    {
        LOG.delete();
    }

    /**
     * Lines in the order they were written; throws if nothing has been written since clearLog.
     */
    static List<String> log() throws Exception
    {
        return Files.readAllLines( LOG.toPath() );
    }

    static Intent site( Class<? extends Activity> screen, String pass )
    {
        // Port is left to each test: the live tests pass it as a string and the search tests as an
        // int.
        return new Intent().setClassName( "com.jalroria.security", screen.getName() )
            .putExtra( "rowid", "1" ).putExtra( "Name", "Office" ).putExtra( "Host", "127.0.0.1" )
            .putExtra( "User", "admin" ).putExtra( "Pass", pass );
    }

    static void idle()
    {
        shadowOf( Looper.getMainLooper() ).idle();
    }

    @SuppressWarnings( "unchecked" )
    static <T extends View> T view( Activity activity, int id )
    {
        return (T)activity.findViewById( id );
    }

    static String text( Activity activity, int id )
    {
        return DvrTest.<TextView>view( activity, id ).getText().toString();
    }
}
