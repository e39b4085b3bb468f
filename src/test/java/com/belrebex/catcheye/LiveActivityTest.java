/*
 * Each test opens com.belrebex.catcheye.lily.LiveActivity through a Robolectric controller, lets
 * queued main-looper work run, and then compares what the screen shows with what the log says
 * reached the DVR. The checks depend on the session the site reports: five channels named Front,
 * Door, Yard, Garage and Back, PTZ on channel 1, and video lost on channel 3. Port 9000 with
 * password 1234 connects, and anything else is expected to fail.
 */
package com.belrebex.catcheye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belrebex.catcheye.lily.LiveActivity;
import com.belrebex.catcheye.lily.SearchActivity;
import com.jalroria.security.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

public class LiveActivityTest extends DvrTest
{
    /**
     * setup() runs create, start and resume; Port goes in as a string here.
     */
    private static ActivityController<LiveActivity> controller( String port, String pass )
    {
        return Robolectric.buildActivity( LiveActivity.class, site( LiveActivity.class, pass ).putExtra( "Port", port ) ).setup();
    }

    private static LiveActivity open( String port, String pass )
    {
        // idle() lets connection results posted to the main looper reach the screen before the
        // checks.
        LiveActivity activity = controller( port, pass ).get();
        idle();
        return activity;
    }

    @Test
    public void opensTheSiteOnPageZeroWithTheDeviceClock() throws Exception
    {
        LiveActivity activity = open( "9000", "1234" );
        // The wait dialog must exist and must be closed once the connection has finished.
        ProgressDialog wait = (ProgressDialog)ShadowDialog.getLatestDialog();
        assertEquals( activity.getString( R.string.message_wait ), shadowOf( wait ).getMessage() );
        assertFalse( wait.isShowing() );
        assertEquals( "Office", activity.getTitle() );
        assertEquals( 5, activity.channelCount() );
        assertTrue( activity._channels.get( 1 )._ptz );
        // At the default division of 4, page 0 lists the first four channel names.
        assertEquals( "Front, Door, Yard, Garage", text( activity, R.id.textInfo ) );
        assertTrue( log().contains( "Live 1 showVideo 15 0" ) );
        String clock = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
        assertTrue( text( activity, R.id.textDate ).matches( clock ) );
        // Blanking the date and then advancing one second shows that the clock rewrites it on
        // every tick.
        DvrTest.<android.widget.TextView>view( activity, R.id.textDate ).setText( "" );
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );
        assertTrue( text( activity, R.id.textDate ).matches( clock ) );
    }

    @Test
    public void connectionErrorsAndCancelLeaveTheScreen() throws Exception
    {
        // A bad password and a closed port each end the screen with their own toast.
        Activity activity = open( "9000", "wrong" );
        assertEquals( activity.getString( R.string.toast_failed_login ), ShadowToast.getTextOfLatestToast() );
        assertTrue( activity.isFinishing() );

        activity = open( "9999", "1234" );
        assertEquals( activity.getString( R.string.toast_failed_connection ), ShadowToast.getTextOfLatestToast() );
        assertTrue( activity.isFinishing() );

        // The log is cleared so the disconnect line can only come from the third screen.
        clearLog();
        activity = controller( "9000", "1234" ).get();
        // Cancelling the wait dialog before the looper runs leaves the screen and disconnects.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue( activity.isFinishing() );
        assertTrue( log().contains( "Live 1 disconnect" ) );
    }

    @Test
    public void divisionSetsThePagesAndEachPageItsChannels() throws Exception
    {
        LiveActivity activity = open( "9000", "1234" );
        ViewPager pager = view( activity, R.id.pager );
        // Five channels at division 4 give two pages.
        assertEquals( 2, pager.getAdapter().getCount() );
        pager.setCurrentItem( 1 );
        // Page 1 holds only the fifth channel.
        assertEquals( "Back", text( activity, R.id.textInfo ) );
        assertTrue( log().contains( "Live 1 showVideo 16 0" ) );

        shadowOf( activity ).clickMenuItem( R.id.division_9 );
        // Division 9 fits all five channels on one page, and the page is back at 0.
        assertEquals( 1, pager.getAdapter().getCount() );
        assertEquals( "Front, Door, Yard, Garage, Back", text( activity, R.id.textInfo ) );
        assertTrue( log().contains( "Live 1 showVideo 31 1" ) );

        shadowOf( activity ).clickMenuItem( R.id.division_1 );
        // Division 1 gives one page per channel, so page 2 is Yard.
        assertEquals( 5, pager.getAdapter().getCount() );
        pager.setCurrentItem( 2 );
        assertEquals( "Yard", text( activity, R.id.textInfo ) );
        assertTrue( log().contains( "Live 1 showVideo 4 0" ) );
    }

    @Test
    public void videoLossMarksTheLostChannel()
    {
        LiveActivity activity = open( "9000", "1234" );
        // Channel 3 is reported lost when the session opens; its neighbour is not.
        assertTrue( activity._channels.get( 3 )._renderer._videoLoss );
        assertFalse( activity._channels.get( 2 )._renderer._videoLoss );
    }

    @Test
    public void ptzControlsOfAPtzChannelMoveTheCamera() throws Exception
    {
        LiveActivity activity = open( "9000", "1234" );
        shadowOf( activity ).clickMenuItem( R.id.division_1 );
        ViewGroup ptz = view( activity, R.id.ptz );
        // At division 1, channel 0 has no PTZ, so the controls stay hidden until page 1, the PTZ
        // channel.
        assertEquals( View.GONE, ptz.getVisibility() );
        DvrTest.<ViewPager>view( activity, R.id.pager ).setCurrentItem( 1 );
        assertEquals( View.VISIBLE, ptz.getVisibility() );

        // Cleared so that only the twelve PTZ lines remain.
        clearLog();
        for( int i = 0; i < ptz.getChildCount(); ++i )
        {
            ptz.getChildAt( i ).dispatchTouchEvent( MotionEvent.obtain( 0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0 ) );
            ptz.getChildAt( i ).dispatchTouchEvent( MotionEvent.obtain( 0, 0, MotionEvent.ACTION_UP, 0, 0, 0 ) );
        }
        // In child order, each control is expected to log one code when pressed and 100 when
        // released.
        assertEquals( Arrays.asList( "Live 1 ptzAction 1 2", "Live 1 ptzAction 1 100", "Live 1 ptzAction 1 3", "Live 1 ptzAction 1 100",
            "Live 1 ptzAction 1 0", "Live 1 ptzAction 1 100", "Live 1 ptzAction 1 1", "Live 1 ptzAction 1 100",
            "Live 1 ptzAction 1 4", "Live 1 ptzAction 1 100", "Live 1 ptzAction 1 5", "Live 1 ptzAction 1 100" ), log() );
    }

    @Test
    public void snapshotSavesThePageAsPng()
    {
        LiveActivity activity = open( "9000", "1234" );
        shadowOf( activity ).clickMenuItem( R.id.menu_snapshot );
        // Until storage is marked mounted, a snapshot only warns.
        assertEquals( activity.getString( R.string.toast_sdcard_not_mount ), ShadowToast.getTextOfLatestToast() );

        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
        shadowOf( activity ).clickMenuItem( R.id.division_1 );
        shadowOf( activity ).clickMenuItem( R.id.menu_snapshot );
        GLRenderer renderer = activity._channels.get( 0 )._renderer;
        // The test calls the renderer's callbacks itself; the file appears only after a frame is
        // drawn and the looper idles.
        renderer.onSurfaceChanged( null, 8, 6 );
        renderer.onDrawFrame( null );
        idle();
        String[] files = new File( Environment.getExternalStorageDirectory(), "Catcheye" ).list();
        assertEquals( 1, files.length );
        // One file for the single channel of page 0, named by screen, a channel number counted
        // from 01, and the time.
        assertTrue( files[ 0 ].matches( "live_01_\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.png" ) );
        assertEquals( activity.getString( R.string.toast_save_image, files[ 0 ] ), ShadowToast.getTextOfLatestToast() );
    }

    @Test
    public void searchOpensOnThePlaybackPortAndTheScreenReconnectsOnReturn() throws Exception
    {
        ActivityController<LiveActivity> controller = controller( "9000", "1234" );
        LiveActivity activity = controller.get();
        idle();
        shadowOf( activity ).clickMenuItem( R.id.menu_search );
        Intent search = shadowOf( activity ).getNextStartedActivity();
        assertEquals( SearchActivity.class.getName(), search.getComponent().getClassName() );
        // The search screen receives the playback port 9001, as an int, together with the same
        // user.
        assertEquals( 9001, search.getIntExtra( "Port", 0 ) );
        assertEquals( "admin", search.getStringExtra( "User" ) );

        controller.pause();
        idle();
        // Pausing to open search does not leave the screen.
        assertFalse( activity.isFinishing() );
        DvrTest.<android.widget.TextView>view( activity, R.id.textDate ).setText( "paused" );
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 2 ) );
        // The clock stops while the screen is paused.
        assertEquals( "paused", text( activity, R.id.textDate ) );
        // Coming back from search and resuming is expected to reconnect: a fresh showVideo, the
        // five channels and a running clock.
        shadowOf( activity ).receiveResult( search, Activity.RESULT_CANCELED, null );
        clearLog();
        controller.resume();
        idle();
        assertTrue( log().contains( "Live 1 showVideo 15 0" ) );
        assertEquals( 5, activity.channelCount() );
        assertTrue( text( activity, R.id.textDate ).matches( "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d" ) );
    }
}
