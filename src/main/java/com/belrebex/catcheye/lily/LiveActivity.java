/*
 * Live-view screen for one recorder, in which the rowid extra is also the native session key.
 * onCreate registers the activity as Live's listener and creates the session; onResume shows a
 * wait dialog and connects, onPause disconnects, and onDestroy deletes the session. Connection,
 * event and toast callbacks are posted to a Handler built in onCreate, so their UI work runs on
 * that thread. A CONNECT status builds one Channel per camera, and READY refreshes the first page
 * and starts a one-second clock. Each Channel draws through a LiveRenderer, which shows video or a
 * video-loss image, saves PNG snapshots and translates PTZ codes.
 */
package com.belrebex.catcheye.lily;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.belrebex.catcheye.GLRenderer;
import com.belrebex.catcheye.jni.lily.Live;
import com.jalroria.security.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * _channels, _adapter, _canBack, getDivision, channelCount and notifyDataSetChanged come from the
 * base class.
 */
public class LiveActivity extends com.belrebex.catcheye.LiveActivity implements Live.Listener, Handler.Callback
{
    /**
     * Request code for SearchActivity, checked in onActivityResult.
     */
    public static final int ACTIVITY_SEARCH = 1;

    /**
     * Values of Message.what that handleMessage acts on.
     */
    public static final int MESSAGE_CONNECTION = 1;
    public static final int MESSAGE_TIMER = 2;
    public static final int MESSAGE_EVENT = 3;
    public static final int MESSAGE_TOAST = 4;

    private int _key;

    private Handler _handler;

    /**
     * The dialog is shown on each resume and dismissed by the first connection status message;
     * cancelling it leaves the screen through onBackPressed.
     */
    private ProgressDialog _waitDialog;

    @Override
    protected void pageSelected( int page )
    {
        int div = getDivision();
        int channels = 0;
        StringBuilder info = new StringBuilder();
        for( int i = 0; i < div; ++i )
        {
            int index = page * div + i;
            if( index >= channelCount() )
            {
                break;
            }
            channels |= ( 1 << index );
            info.append( Live.channelName( _key, index ) );
            // No comma follows the page's last slot or the last channel, so the text never ends
            // with a separator.
            if( i < div - 1 && index + 1 < channelCount() )
            {
                info.append( ", " );
            }
        }
        TextView textInfo = (TextView)findViewById( R.id.textInfo );
        textInfo.setText( info.toString() );
        // split is true only when a page holds more than four views.
        Live.showVideo( _key, channels, div > 4 );
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

        Intent intent = getIntent();
        // rowid arrives as a string extra; parseInt throws if it is missing or not numeric.
        _key = Integer.parseInt( intent.getStringExtra( "rowid" ) );

        // The activity itself is the Handler's callback, so posted messages end up in
        // handleMessage.
        _handler = new Handler( this );

        _waitDialog = new ProgressDialog( this );
        _waitDialog.setMessage( getString( R.string.message_wait ) );
        _waitDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel( DialogInterface dialog )
                {
                    onBackPressed();
                }
            }
        );

        // The listener is set before the session is created; because Live keeps one static
        // listener, this activity replaces any earlier one.
        Live.setListener( this );
        Live.create( _key );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean ret = false;

        switch( item.getItemId() )
        {
        case R.id.menu_search:
            {
                // Opening the search screen pauses this activity, and onPause disconnects. With
                // _canBack false, the DISCONNECT status that may follow does not close this
                // screen. onActivityResult sets the flag back.
                _canBack = false;

                Intent intent = getIntent();
                Intent search = new Intent( this, SearchActivity.class );
                search.putExtra( "rowid", intent.getStringExtra( "rowid" ) );
                search.putExtra( "Name", intent.getStringExtra( "Name" ) );
                search.putExtra( "Host", intent.getStringExtra( "Host" ) );
                // Port is taken from the session's playback port and sent as an int, while the
                // other extras copy this screen's string extras.
                search.putExtra( "Port", Live.playbackPort( _key ) );
                search.putExtra( "User", intent.getStringExtra( "User" ) );
                search.putExtra( "Pass", intent.getStringExtra( "Pass" ) );
                startActivityForResult( search, ACTIVITY_SEARCH );
            }
            ret = true;
            break;
        default:
            ret = super.onOptionsItemSelected( item );
            break;
        }

        return ret;
    }

    @Override
    protected void onActivityResult( int request, int result, Intent data )
    {
        switch( request )
        {
        case ACTIVITY_SEARCH:
            // onActivityResult runs before onResume, so DISCONNECT may close the screen again by
            // the time onResume reconnects.
            _canBack = true;
            break;
        }

        super.onActivityResult( request, result, data );
    }

    @Override
    public void onBackPressed()
    {
        // The session is disconnected before the base class handles back.
        Live.disconnect( _key );

        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The native session is deleted only after the base class has torn down the activity.
        Live.delete( _key );
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        _waitDialog.show();

        Intent intent = getIntent();
        // The Port extra is a string here and is parsed on every resume.
        Live.connect(
            _key,
            intent.getStringExtra( "Host" ),
            Integer.parseInt( intent.getStringExtra( "Port" ) ),
            intent.getStringExtra( "User" ),
            intent.getStringExtra( "Pass" )
        );
    }

    @Override
    protected void onPause()
    {
        Live.disconnect( _key );
        // The clock refresh stops here and starts again with the READY status.
        _handler.removeMessages( MESSAGE_TIMER );

        // Clearing the channels drops their renderers while disconnected; the next CONNECT status
        // builds them again.
        _channels.clear();
        _adapter.notifyDataSetChanged();

        super.onPause();
    }

    @Override
    public void onConnection( int key, int status, String message )
    {
        // arg1 holds the key, arg2 the status, and obj the message text, which handleMessage reads
        // as a String.
        _handler.sendMessage( _handler.obtainMessage( MESSAGE_CONNECTION, key, status, message ) );
    }

    @Override
    public void onVideo( int key, int channel, int width, int height )
    {
        // This goes straight to the Channel rather than through the handler; channel must be a
        // valid index into _channels.
        _channels.get( channel ).videoUpdate( width, height );
    }

    @Override
    public void onEvent( int key, int channel, int code, String name, String message )
    {
        // arg1 holds the channel, arg2 the code, and obj the name; the message argument is not
        // passed on.
        _handler.sendMessage( _handler.obtainMessage( MESSAGE_EVENT, channel, code, name ) );
    }

    @Override
    public boolean handleMessage( Message msg )
    {
        switch( msg.what )
        {
        case MESSAGE_CONNECTION:
            // The dialog is dismissed for every status, not only for success.
            _waitDialog.dismiss();
            switch( msg.arg2 )
            {
            case Live.CONNECTION_STATUS_DISCONNECT:
                {
                    String message = (String)msg.obj;
                    // Empty text means no toast. Text containing "Login Failed" picks the login
                    // toast, and any other text picks the general failure toast.
                    if( message.length() > 0 )
                    {
                        if( message.contains( "Login Failed" ) )
                        {
                            Toast.makeText( this, getString( R.string.toast_failed_login ), Toast.LENGTH_SHORT ).show();
                        }
                        else
                        {
                            Toast.makeText( this, getString( R.string.toast_failed_connection ), Toast.LENGTH_SHORT ).show();
                        }
                    }
                    // The screen closes unless the search screen is open.
                    if( _canBack )
                    {
                        onBackPressed();
                    }
                }
                break;
            case Live.CONNECTION_STATUS_CONNECT:
                _channels.clear();
                // Each camera index gets a Channel with its name, its PTZ flag and its own
                // renderer.
                for( int i = 0, n = Live.channelCount( _key ); i < n; ++i )
                {
                    _channels.add( new Channel( Live.channelName( _key, i ), Live.hasPtz( _key, i ), new LiveRenderer( _key, i, this ) ) );
                }
                break;
            case Live.CONNECTION_STATUS_READY:
                notifyDataSetChanged( 0 );
                // The clock starts only once the session is ready; onPause removes it.
                _handler.sendEmptyMessage( MESSAGE_TIMER );
                break;
            }
            break;
        case MESSAGE_TIMER:
            ( (TextView)findViewById( R.id.textDate ) ).setText( Live.currentTime( _key ) );
            // The message re-posts itself every 1000 ms until onPause removes the pending timer
            // messages.
            _handler.sendEmptyMessageDelayed( MESSAGE_TIMER, 1000 );
            break;
        case MESSAGE_EVENT:
            switch( msg.arg2 )
            {
            // Only video-loss events are acted on: a name of "1" marks channel arg1 as lost, and
            // any other name clears it.
            case Live.EVENT_VDLOSS:
                _channels.get( msg.arg1 ).setVideoLoss( ( (String)msg.obj ).equals( "1" ) );
                break;
            }
            break;
        case MESSAGE_TOAST:
            // doSaveImage runs inside onDrawFrame, so its toasts are posted here to be shown from
            // the handler.
            Toast.makeText( this, (String)msg.obj, Toast.LENGTH_SHORT ).show();
            break;
        }

        return true;
    }

    /**
     * Per-channel renderer, created for each camera when the CONNECT status arrives.
     */
    private class LiveRenderer extends GLRenderer
    {
        /**
         * saveImage sets this flag, and onDrawFrame clears it after capturing the next video
         * frame.
         */
        boolean _saveImage = false;

        public LiveRenderer( int key, int channel, Context context )
        {
            super( key, channel, context );
        }

        @Override
        public void onDrawFrame( GL10 gl )
        {
            super.onDrawFrame( gl );
            // During video loss, the background image is uploaded as the texture and drawn as a
            // four-vertex strip, and any pending snapshot waits until video returns.
            if( _videoLoss )
            {
                GLUtils.texImage2D( GLES20.GL_TEXTURE_2D, 0, _backImage, 0 );
                GLES20.glDrawArrays( GLES20.GL_TRIANGLE_STRIP, 0, 4 );
            }
            else
            {
                Live.drawVideo( _key, _channel );
                // The capture runs right after drawVideo, so glReadPixels reads the frame just
                // drawn.
                if( _saveImage )
                {
                    doSaveImage();
                    _saveImage = false;
                }
            }
        }

        @Override
        public void saveImage()
        {
            // Nothing is captured here; the flag only asks for a capture on the next video frame,
            // and only while external storage is mounted.
            if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) )
            {
                _saveImage = true;
            }
            else
            {
                Toast.makeText( _context, getString( R.string.toast_sdcard_not_mount ), Toast.LENGTH_SHORT ).show();
            }
        }

        public void doSaveImage()
        {
            // One int is used per pixel: pixels receives the GL output, and pixelsBuffer holds the
            // converted, flipped image.
            int[] pixels = new int[ _viewWidth * _viewHeight ];
            int[] pixelsBuffer = new int[ _viewWidth * _viewHeight ];

            IntBuffer intBuffer = IntBuffer.wrap( pixels );
            intBuffer.position( 0 );

            GLES20.glReadPixels( 0, 0, _viewWidth, _viewHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, intBuffer );

            // Swap red and blue and flip vertically to convert GL output into an ARGB bitmap
            for( int y = 0; y < _viewHeight; ++y )
            {
                for( int x = 0; x < _viewWidth; ++x )
                {
                    int pix = pixels[ y * _viewWidth + x ];
                    // Example: 0xFF332211 keeps 0xFF002200, gets pr = 0x110000 and pb = 0x33, and
                    // becomes 0xFF112233.
                    int pb = ( pix >> 16 ) & 0xff;
                    int pr = ( pix << 16 ) & 0xff0000;
                    // GL rows start at the bottom, so with a height of 480, source row 0 goes to
                    // bitmap row 479.
                    pixelsBuffer[ ( _viewHeight - y - 1 ) * _viewWidth + x ] = ( pix & 0xff00ff00 ) | pr | pb;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap( pixelsBuffer, _viewWidth, _viewHeight, Bitmap.Config.ARGB_8888 );

            // The channel number is made 1-based, and '-', ':' and spaces in the device time
            // become '_' so the time can be used in the file name.
            String name = String.format( getString( R.string.save_image_live ), _channel + 1, Live.currentTime( _key ).replace( '-', '_' ).replace( ':', '_' ).replace( ' ', '_' ) );
            // If the Catcheye folder does not exist, FileOutputStream throws
            // FileNotFoundException, which is shown as a toast below.
            String path = String.format( "%s/Catcheye/%s", Environment.getExternalStorageDirectory().getPath(), name );
            try
            {
                FileOutputStream out = new FileOutputStream( path );
                try
                {
                    bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
                    out.flush();
                }
                finally
                {
                    // The stream is closed even if compress or flush throws.
                    out.close();
                }
                // The success toast is posted only after the file has been written and closed.
                _handler.sendMessage(
                    _handler.obtainMessage(
                        LiveActivity.MESSAGE_TOAST,
                        String.format( getString( R.string.toast_save_image ), name )
                    )
                );
            }
            catch( FileNotFoundException e )
            {
                _handler.sendMessage( _handler.obtainMessage( LiveActivity.MESSAGE_TOAST, e.getLocalizedMessage() ) );
            }
            catch( IOException e )
            {
                _handler.sendMessage( _handler.obtainMessage( LiveActivity.MESSAGE_TOAST, e.getLocalizedMessage() ) );
            }
        }

        @Override
        public void ptzAction( int action )
        {
            // Map the view's PTZ codes to the device's codes; unlisted codes pass through unchanged
            switch( action )
            {
            // The view sends -1 on release, which becomes PTZ_STOP (100); for example, view code 3
            // becomes PTZ_PAN_LEFT (0).
            case -1:
                action = Live.PTZ_STOP;
                break;
            case 1:
                action = Live.PTZ_TILT_UP;
                break;
            case 2:
                action = Live.PTZ_TILT_DOWN;
                break;
            case 3:
                action = Live.PTZ_PAN_LEFT;
                break;
            case 4:
                action = Live.PTZ_PAN_RIGHT;
                break;
            case 5:
                action = Live.PTZ_ZOOM_IN;
                break;
            case 6:
                action = Live.PTZ_ZOOM_OUT;
                break;
            }
            Live.ptzAction( _key, _channel, action );
        }
    }
}
