/*
 * Each test opens com.belrebex.catcheye.lily.SearchActivity on the playback port 9001 and then
 * drives its date dialog, seek bar, playback buttons, menu and pages, reading the results from
 * toasts, views and the log. The screen opens with a date dialog already showing, which several
 * tests use straight away. Port 9000, the live port, and any password other than 1234 are expected
 * to fail.
 */
package com.belrebex.catcheye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrebex.catcheye.jni.lily.Search;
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
import java.util.List;

public class SearchActivityTest extends DvrTest
{
    /**
     * Port goes in as an int, the way the live screen's search intent carries it.
     */
    private static ActivityController<SearchActivity> controller( int port, String pass )
    {
        return Robolectric.buildActivity( SearchActivity.class, site( SearchActivity.class, pass ).putExtra( "Port", port ) ).setup();
    }

    private static SearchActivity open( int port, String pass )
    {
        SearchActivity activity = controller( port, pass ).get();
        idle();
        return activity;
    }

    private static String toast()
    {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void click( Activity activity, int id )
    {
        // performClick runs the view's click listener on this thread.
        view( activity, id ).performClick();
    }

    @Test
    public void opensOnPageZeroWithTheCalendarAtTheDeviceDate() throws Exception
    {
        SearchActivity activity = open( 9001, "1234" );
        assertEquals( "Front, Door, Yard, Garage", text( activity, R.id.textInfo ) );
        assertTrue( log().contains( "Search 1 showVideo 15 0" ) );
        // The search clock starts at midnight of the chosen day.
        assertTrue( text( activity, R.id.textDate ).matches( "\\d{4}-\\d\\d-\\d\\d 00:00:00" ) );
        // The device date comes as year-month-day with months counted from 1, so the picker's
        // 0-based month is compared with that value minus 1.
        String[] date = Search.currentDate( 1 ).split( "-" );
        DatePicker picker = ( (DatePickerDialog)ShadowDialog.getLatestDialog() ).getDatePicker();
        assertEquals( Arrays.asList( Integer.parseInt( date[ 0 ] ), Integer.parseInt( date[ 1 ] ) - 1, Integer.parseInt( date[ 2 ] ) ),
            Arrays.asList( picker.getYear(), picker.getMonth(), picker.getDayOfMonth() ) );
    }

    @Test
    public void leavingTheScreenStopsTheClock()
    {
        ActivityController<SearchActivity> controller = controller( 9001, "1234" );
        idle();
        controller.pause();
        idle();
        // After pause, stop and destroy, the clock must no longer write to the date view.
        controller.stop().destroy();
        DvrTest.<TextView>view( controller.get(), R.id.textDate ).setText( "left" );
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 2 ) );
        assertEquals( "left", text( controller.get(), R.id.textDate ) );
    }

    @Test
    public void aPickedDatePlaysFromTheSeekBarTimeOrEndsWithoutRecordings() throws Exception
    {
        SearchActivity activity = open( 9001, "1234" );
        DatePickerDialog dialog = (DatePickerDialog)ShadowDialog.getLatestDialog();
        // DatePickerDialog month 1 is February, which the log expects as 2.
        dialog.updateDate( 2020, 1, 29 );
        dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
        idle();
        List<String> log = log();
        // A picked date sets the date, rewinds to 00:00:00 and starts playing at rate 1, and these
        // are the last three lines of the log, in that order.
        assertEquals( Arrays.asList( "Search 1 changeDate 2020 2 29", "Search 1 changeTime 0 0 0", "Search 1 changeRate 1" ),
            log.subList( log.size() - 3, log.size() ) );
        assertEquals( activity.getString( R.string.toast_playback_play ), toast() );
        assertEquals( R.drawable.ic_media_pause, shadowOf( DvrTest.<ImageView>view( activity, R.id.play ).getDrawable() ).getCreatedFromResId() );

        shadowOf( activity ).clickMenuItem( R.id.menu_calendar );
        idle();
        dialog = (DatePickerDialog)ShadowDialog.getLatestDialog();
        // A date with no recordings ends playback with the end toast.
        dialog.updateDate( 2100, 0, 1 );
        dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
        idle();
        assertTrue( log().contains( "Search 1 changeDate 2100 1 1" ) );
        assertEquals( activity.getString( R.string.toast_playback_eof ), toast() );
    }

    @Test
    public void draggingTheSeekBarPreviewsThenSeeks() throws Exception
    {
        SearchActivity activity = open( 9001, "1234" );
        SeekBar bar = view( activity, R.id.seekBar );
        // The listener methods are called directly, as a drag would call them; progress 605 is
        // expected to read as 10:05, that is 10*60+5 minutes.
        activity.onStartTrackingTouch( bar );
        bar.setProgress( 605 );
        // While the bar is being tracked, the date view previews the bar's time.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );
        assertEquals( "10:05", text( activity, R.id.textDate ) );
        // Releasing the bar shows the time and seeks to 10:05:00.
        activity.onStopTrackingTouch( bar );
        assertEquals( "10:05", toast() );
        assertTrue( log().contains( "Search 1 changeTime 10 5 0" ) );
    }

    @Test
    public void playbackControlsSetTheRateAndShowTheirButtons() throws Exception
    {
        SearchActivity activity = open( 9001, "1234" );
        // Play is expected to show rew and ff and to hide prev and next.
        click( activity, R.id.play );
        assertEquals( activity.getString( R.string.toast_playback_play ), toast() );
        assertEquals( Arrays.asList( View.INVISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE ), Arrays.asList( view( activity, R.id.prev ).getVisibility(),
            view( activity, R.id.rew ).getVisibility(), view( activity, R.id.ff ).getVisibility(), view( activity, R.id.next ).getVisibility() ) );
        clearLog();
        // Rewind goes from -1 to -4 and stays there; fast forward restarts at 1, stops at 4 and
        // toasts 4.0.
        for( int i = 0; i < 5; ++i )
        {
            click( activity, R.id.rew );
        }
        for( int i = 0; i < 5; ++i )
        {
            click( activity, R.id.ff );
        }
        assertEquals( activity.getString( R.string.toast_playback_speed, 4.0 ), toast() );
        // Pause sends rate 0, swaps the icon back and shows the step buttons; next then logs step
        // 1 and prev logs step 0.
        click( activity, R.id.play );
        assertEquals( activity.getString( R.string.toast_playback_pause ), toast() );
        assertEquals( R.drawable.ic_media_play, shadowOf( DvrTest.<ImageView>view( activity, R.id.play ).getDrawable() ).getCreatedFromResId() );
        assertEquals( View.VISIBLE, view( activity, R.id.prev ).getVisibility() );
        assertEquals( View.INVISIBLE, view( activity, R.id.rew ).getVisibility() );
        click( activity, R.id.next );
        click( activity, R.id.prev );
        String rate = "Search 1 changeRate ";
        assertEquals( Arrays.asList( rate + -1, rate + -2, rate + -3, rate + -4, rate + -4, rate + 1, rate + 2, rate + 3, rate + 4, rate + 4,
            rate + 0, "Search 1 step 1", "Search 1 step 0" ), log() );
    }

    @Test
    public void steppingPastTheRecordingsEndsPlayback()
    {
        SearchActivity activity = open( 9001, "1234" );
        // Stepping back at the start of the recordings ends playback.
        click( activity, R.id.prev );
        idle();
        assertEquals( activity.getString( R.string.toast_playback_eof ), toast() );
    }

    @Test
    public void snapshotSavesThePlaybackAsPng()
    {
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
        SearchActivity activity = open( 9001, "1234" );
        shadowOf( activity ).clickMenuItem( R.id.menu_snapshot );
        // At division 4, page 0 holds channels 0 to 3, and each gets a frame so its save can
        // finish.
        for( int i = 0; i < 4; ++i )
        {
            activity._channels.get( i )._renderer.onSurfaceChanged( null, 8, 6 );
            activity._channels.get( i )._renderer.onDrawFrame( null );
        }
        idle();
        String[] files = new File( Environment.getExternalStorageDirectory(), "Catcheye" ).list();
        // Sorted so that files[3] is the fourth channel, which its 04 puts last; the latest toast
        // names that file.
        Arrays.sort( files );
        assertEquals( 4, files.length );
        assertTrue( files[ 3 ].matches( "search_04_\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.png" ) );
        assertEquals( activity.getString( R.string.toast_save_image, files[ 3 ] ), toast() );
    }

    @Test
    public void pagesAndConnectionErrors() throws Exception
    {
        SearchActivity activity = open( 9001, "1234" );
        shadowOf( activity ).clickMenuItem( R.id.division_1 );
        // At division 1, page 4 is channel 4.
        DvrTest.<ViewPager>view( activity, R.id.pager ).setCurrentItem( 4 );
        assertEquals( "Back", text( activity, R.id.textInfo ) );
        assertTrue( log().contains( "Search 1 showVideo 16 0" ) );

        activity = open( 9001, "wrong" );
        assertEquals( activity.getString( R.string.toast_failed_login ), toast() );
        assertTrue( activity.isFinishing() );
        // A search opened on port 9000 is expected to fail to connect.
        activity = open( 9000, "1234" );
        assertEquals( activity.getString( R.string.toast_failed_connection ), toast() );
        assertTrue( activity.isFinishing() );
    }
}
