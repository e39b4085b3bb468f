/*
 * Opens the live screen with setup and prints one line per second, three lines in all, so a person
 * can watch it run against a real or local site. It asserts nothing, so it passes unless setup or
 * a view lookup throws.
 */
package com.belrebex.catcheye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.belrebex.catcheye.lily.LiveActivity;
import com.jalroria.security.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The start (see README): does the host's part, opening the live screen for a site of
 * stubs/dvr.conf, and prints what the screen shows while the device clock ticks. Each extra may be
 * given as a -D property.
 */
@RunWith( RobolectricTestRunner.class )
public class LiveStart
{
    @Test
    public void start() throws Exception
    {
        Intent intent = new Intent().setClassName( "com.jalroria.security", LiveActivity.class.getName() );
        String[][] extras = { { "rowid", "1" }, { "Name", "Office" }, { "Host", "127.0.0.1" }, { "Port", "9000" }, { "User", "admin" }, { "Pass", "1234" } };
        for( String[] extra : extras )
        {
            // System.getProperty falls back to the default paired with each name.
            intent.putExtra( extra[ 0 ], System.getProperty( extra[ 0 ], extra[ 1 ] ) );
        }
        Activity activity = Robolectric.buildActivity( LiveActivity.class, intent ).setup().get();
        for( int i = 0; i < 3; ++i )
        {
            // The looper clock advances one second to drive the device clock, and the sleep lets
            // real time pass as well before the next print.
            shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );
            System.out.printf( "title: %s | textInfo: %s | textDate: %s | toast: %s%n", activity.getTitle(),
                DvrTest.text( activity, R.id.textInfo ), DvrTest.text( activity, R.id.textDate ), ShadowToast.getTextOfLatestToast() );
            Thread.sleep( 1000 );
        }
    }
}
