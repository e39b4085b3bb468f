/*
 * Plays back recorded video from a remote recorder through the native Search interface, with every
 * call keyed by the row id from the launching intent. onCreate registers this activity as listener
 * and creates the session, and onResume connects with host, port, user and password from the
 * intent. Native callbacks are forwarded to a Handler, which builds one renderer per channel on
 * CONNECT and starts a once-a-second clock and the date picker on READY. The playback buttons keep
 * a signed rate clamped to -4..4, the seek bar picks a time of day in minutes, and each channel
 * renderer can save its current frame as a PNG.
 */
package com.belrebex.catcheye.lily;

import android.app.DatePickerDialog;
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
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.belrebex.catcheye.GLRenderer;
import com.belrebex.catcheye.jni.lily.Search;
import com.jalroria.security.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class SearchActivity extends com.belrebex.catcheye.SearchActivity implements Search.Listener, Handler.Callback, SeekBar.OnSeekBarChangeListener {
	/**
	 * For MESSAGE_CONNECTION and MESSAGE_EVENT, arg1 holds the key and arg2 the status or event
	 * code. MESSAGE_CONNECTION and MESSAGE_TOAST carry their text in obj, and MESSAGE_TIMER
	 * reposts itself.
	 */
	public static final int MESSAGE_CONNECTION = 1;
	public static final int MESSAGE_EVENT = 2;
	public static final int MESSAGE_TIMER = 3;
	public static final int MESSAGE_TOAST = 4;

	/**
	 * Parsed once in onCreate and passed to every Search call to pick this session.
	 */
	private int _key;
	private Handler _handler;
	private ProgressDialog _waitDialog;
	private SeekBar _seekBar;
	/**
	 * True while the user drags the seek bar, so the timer does not overwrite the preview time in
	 * _textDate.
	 */
	private boolean _updateBySeekBar;
	private TextView _textDate;
	/**
	 * 0 means paused, positive means forward, negative means rewind. The buttons keep it within
	 * -4..4.
	 */
	private double _rate;

	private class SearchRenderer extends GLRenderer {
		
		public SearchRenderer(int key, int channel, Context context) {
			super(key, channel, context);
		}
		
		/**
		 * Set by saveImage and cleared in onDrawFrame after the frame is drawn, so glReadPixels
		 * reads a finished frame. While video is lost the request stays pending.
		 */
		boolean _saveImage = false;
		
		@Override
		public void onDrawFrame(GL10 gl) {
			super.onDrawFrame(gl);
			// On video loss the _backImage bitmap is uploaded and drawn as a four-vertex strip in
			// place of native video.
			if (_videoLoss) {
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, _backImage, 0);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			}
			else {
				Search.drawVideo(_key, _channel);
				if (_saveImage) {
					doSaveImage();
					_saveImage = false;
				}
			}
		}
		
		@Override
		public void saveImage() {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				Toast.makeText(_context, getString(R.string.toast_sdcard_not_mount), Toast.LENGTH_SHORT).show();
			else
				_saveImage = true;
		}
		
		public void doSaveImage() {
			// buf receives rows in GL order, bottom row first, and frame holds the flipped result
			// handed to Bitmap.
			int[] buf = new int[_viewWidth * _viewHeight];
			int[] frame = new int[_viewWidth * _viewHeight];
			IntBuffer ibuf = IntBuffer.wrap(buf);
			ibuf.position(0);
			GLES20.glReadPixels(0, 0, _viewWidth, _viewHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ibuf);
			// Swap red and blue channels and flip the image vertically
			for (int i = 0; i < _viewHeight; ++i) {
				for (int k = 0; k < _viewWidth; ++k) {
					int pix = buf[i * _viewWidth + k];
					// Worked example: pix 0x11223344 gives pb 0x22, pr 0x00440000 and pg
					// 0x11003300, so the output pixel is 0x11443322.
					int pb = (pix>>16) & 0xff;
					int pr = (pix<<16) & 0x00ff0000;
					int pg = pix & 0xff00ff00;
					// Row i is written to row height-i-1. With a height of 480, row 0 lands in row
					// 479.
					frame[(_viewHeight - i - 1) * _viewWidth + k] = pr | pg | pb;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(frame, _viewWidth, _viewHeight, Bitmap.Config.ARGB_8888);
			// The name uses the 1-based channel number and the native current time, with '-', ':'
			// and spaces turned into '_'.
			String file = String.format(getString(R.string.save_image_search), _channel + 1, Search.currentTime(_key).replace('-', '_').replace(':', '_').replace(' ', '_'));
			// The Catcheye folder is not created here. If it is absent, FileOutputStream throws
			// FileNotFoundException, which is shown as a toast.
			String path = String.format("%s/Catcheye/%s", Environment.getExternalStorageDirectory().getPath(), file);
			try {
				FileOutputStream fos = new FileOutputStream(path);
				try {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
				} finally {
					fos.close();
				}
				// The result goes through _handler so the toast is shown on the handler's thread
				// rather than in the draw callback.
				_handler.sendMessage(_handler.obtainMessage(MESSAGE_TOAST, String.format(getString(R.string.toast_save_image), file)));
			} catch (FileNotFoundException e) {
				_handler.sendMessage(_handler.obtainMessage(MESSAGE_TOAST, e.getLocalizedMessage()));
			} catch (IOException e) {
				_handler.sendMessage(_handler.obtainMessage(MESSAGE_TOAST, e.getLocalizedMessage()));
			}
		}
	}

	@Override
	protected void pageSelected(int page) {
		int channels = 0;
		int div = getDivision();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < div; ++i) {
			int index = page * div + i;
			if (index >= channelCount())
				break;
			// Builds a bitmask of the channels shown on this page. Example: div 4, page 1 gives
			// channels 4–7, so the mask is 0xF0. The loop stops early on the last, partly filled
			// page.
			channels |= 1<<index;
			sb.append(Search.channelName(_key, index));
			sb.append(", ");
		}
		// Removes the trailing ", ". The page must hold at least one channel, because with an
		// empty builder delete(-2, 0) throws.
		sb.delete(sb.length() - 2, sb.length());
		TextView textView = (TextView) findViewById(R.id.textInfo);
		textView.setText(sb.toString());
		Search.showVideo(_key, channels, div > 4);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The "rowid" extra must be a decimal string, or parseInt throws NumberFormatException.
        _key = Integer.parseInt(getIntent().getStringExtra("rowid"));
        _handler = new Handler(this);
        _waitDialog = new ProgressDialog(this);
        _waitDialog.setMessage(getString(R.string.message_wait));
        // Cancelling the wait dialog disconnects and leaves, just like the back key.
        _waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onBackPressed();
			}
		});
        _seekBar = (SeekBar) findViewById(R.id.seekBar);
        _seekBar.setOnSeekBarChangeListener(this);
        _updateBySeekBar = false;
        _textDate = (TextView) findViewById(R.id.textDate);

		Search.setListener(this);
        Search.create(_key);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_calendar:
			changeDate();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
    }

	@Override
	public void onBackPressed() {
		Search.disconnect(_key);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the native session made by Search.create in onCreate.
		Search.delete(_key);
	}

    @Override
    protected void onResume() {
		super.onResume();
		// The dialog stays up until the next MESSAGE_CONNECTION, which dismisses it whatever its
		// status.
		_waitDialog.show();
		Intent intent = getIntent();
    	// Port falls back to 0 when the extra is missing.
    	Search.connect(_key, intent.getStringExtra("Host"), intent.getIntExtra("Port", 0), intent.getStringExtra("User"), intent.getStringExtra("Pass"));
	}

	@Override
	protected void onPause() {
		Search.disconnect(_key);
		// The clock refresh stops here and starts again with the READY status.
		_handler.removeMessages(MESSAGE_TIMER);
		// Renderers are dropped here and rebuilt by the CONNECT status after the next connect.
		_channels.clear();
		_adapter.notifyDataSetChanged();
		super.onPause();
	}

	@Override
	public void onConnection(int key, int status, String message) {
		_handler.sendMessage(_handler.obtainMessage(MESSAGE_CONNECTION, key, status, message));
	}

	@Override
	public void onVideo(int key, int channel, int width, int height) {
		// Runs directly in the callback without going through the handler. The channel indexes the
		// list built on CONNECT.
		_channels.get(channel).videoUpdate(width, height);
	}

	@Override
	public void onEvent(int key, int cmd, int value) {
		// The value is not passed on; arg1 carries the key and arg2 the cmd.
		_handler.sendMessage(_handler.obtainMessage(MESSAGE_EVENT, key, cmd));
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_CONNECTION:
			_waitDialog.dismiss();
			switch (msg.arg2) {
			case Search.CONNECTION_STATUS_DISCONNECT:
				final String message = (String) msg.obj;
				// An empty message leaves the screen without a toast. Only a message containing
				// "Login Failed" gets the login toast.
				if (message.length() > 0) {
					if (message.contains("Login Failed"))
						showToast(getString(R.string.toast_failed_login));
					else
						showToast(getString(R.string.toast_failed_connection));
				}
				onBackPressed();
				break;
			case Search.CONNECTION_STATUS_CONNECT:
				// Cleared first so that a repeated CONNECT does not add renderers twice.
				_channels.clear();
				int channels = Search.channelCount(_key);
				for (int i = 0; i < channels;++i)
					_channels.add(new Channel(Search.channelName(_key, i), new SearchRenderer(_key, i, this)));
				break;
			case Search.CONNECTION_STATUS_READY:
				notifyDataSetChanged(0);
				// Starts the clock loop. onPause removes pending ticks, so a later READY does not
				// run it twice.
				_handler.sendEmptyMessage(MESSAGE_TIMER);
				changeDate();
				break;
			}
			break;
		case MESSAGE_EVENT:
			switch (msg.arg2) {
			// The native side reports a time event, and playback jumps to the seek bar time and
			// plays at rate 1.
			case Search.EVENT_TIME:
				gotoTime();
				playMode(true);
				break;
			case Search.EVENT_EOF:
				showToast(getString(R.string.toast_playback_eof));
				break;
			}
			break;
		case MESSAGE_TIMER:
			if (!_updateBySeekBar) {
				_textDate.setText(Search.currentTime(_key));
			}
			// Reposts itself every 1000 ms until onPause removes it.
			_handler.sendEmptyMessageDelayed(MESSAGE_TIMER, 1000);
			break;
		case MESSAGE_TOAST:
			showToast((String) msg.obj);
			break;
		default:
			break;
		}
		return true;
	}

	private void changeDate() {
		// Expects the date as "year-month-day" with three numeric parts, or parseInt or the array
		// index throws.
		String[] date = Search.currentDate(_key).split("-");
		CalendarFragment fragment = new CalendarFragment();
		fragment.setListener(new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// DatePicker months are zero-based, so 1 is added before the native call.
				Search.changeDate(_key, year, monthOfYear + 1, dayOfMonth);
			}
		}, Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]));
		fragment.show(getSupportFragmentManager(), null);
	}

	public void onPlaybackPrevStep(View view) {
		Search.step(_key, false);
	}

	/**
	 * Leaving forward play switches straight to -1. Otherwise each press subtracts 1, so 0→-1,
	 * -1→-2 and -4 stays -4. At the limit the toast still shows.
	 */
	public void onPlaybackRewind(View view) {
		if (_rate > 0)
			_rate = -1;
		else {
			_rate -= 1.0;
			if (_rate < -4.0)
				_rate = -4.0;
		}
		changeRate(String.format(getString(R.string.toast_playback_speed), _rate));
	}

	public void onPlaybackPlay(View view) {
		// Starts play when paused at rate 0 and pauses at any other rate.
		playMode(_rate == 0.0);
	}

	public void onPlaybackForward(View view) {
		// Mirror of rewind: -3→1, 0→1, 2→3, and 4 stays 4.
		if (_rate < 0)
			_rate = 1;
		else {
			_rate += 1.0;
			if (_rate > 4.0)
				_rate = 4.0;
		}
		changeRate(String.format(getString(R.string.toast_playback_speed), _rate));
	}

	public void onPlaybackNextStep(View view) {
		Search.step(_key, true);
	}

	private void showToast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
	}

	private void changeRate(String msg) {
		showToast(msg);
		Search.changeRate(_key, _rate);
	}

	/**
	 * Always resets the rate to exactly 1 or 0, which drops any fast rate, and sends it to the
	 * native side.
	 */
	private void playMode(boolean play) {
		enablePlay(play);
		ImageView image = (ImageView) findViewById(R.id.play);
		if (play) {
			_rate = 1.0;
			image.setImageResource(R.drawable.ic_media_pause);
			changeRate(getString(R.string.toast_playback_play));
		}
		else {
			_rate = 0.0;
			image.setImageResource(R.drawable.ic_media_play);
			changeRate(getString(R.string.toast_playback_pause));
		}
	}

	/**
	 * While playing, the rewind and fast-forward buttons are shown. While paused, the frame-step
	 * buttons are shown instead.
	 */
	private void enablePlay(boolean play) {
		findViewById(R.id.prev).setVisibility(play ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.rew).setVisibility(play ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.play).setVisibility(View.VISIBLE);
		findViewById(R.id.ff).setVisibility(play ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.next).setVisibility(play ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress counts minutes, so 754 shows hour 12 and minute 34 through the format resource.
		_textDate.setText(String.format(getString(R.string.toast_playback_goto_time), progress / 60, progress % 60));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		_updateBySeekBar = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		gotoTime();
		// Cleared text is filled again by the next timer tick, since the flag below lets the timer
		// write again.
		_textDate.setText("");
		_updateBySeekBar = false;
	}

	private void gotoTime() {
		int value = _seekBar.getProgress();
		int hour = value / 60;
		int min = value % 60;
		showToast(String.format(getString(R.string.toast_playback_goto_time), hour, min));
		// Seeks to whole minutes only; the seconds are always 0.
		Search.changeTime(_key, hour, min, 0);
	}
}
