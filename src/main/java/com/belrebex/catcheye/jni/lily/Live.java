/*
 * Static Java face of a native live-view client, in which every call names a session by an int
 * key. A caller creates a session for a key, then connects it, queries channels and time, shows
 * and draws video, or moves PTZ cameras on it, and finally disconnects and deletes it. The private
 * static on* methods, which no Java code here calls, forward each callback to one listener shared
 * by all keys. setListener must run before any callback arrives, because the forwarders call
 * _listener without a null check.
 */
package com.belrebex.catcheye.jni.lily;

public class Live
{
    public interface Listener
    {
        public void onConnection( int key, int status, String message );
        public void onVideo( int key, int channel, int width, int height );
        public void onEvent( int key, int channel, int code, String name, String message );
    }

    /**
     * Values of the status argument of onConnection.
     */
    public static final int CONNECTION_STATUS_DISCONNECT = 0;
    public static final int CONNECTION_STATUS_CONNECT = 1;
    public static final int CONNECTION_STATUS_READY = 2;

    /**
     * Values of the code argument of onEvent; the numbering has no 3.
     */
    public static final int EVENT_SENSOR = 1;
    public static final int EVENT_MOTION = 2;
    public static final int EVENT_VDLOSS = 4;
    public static final int EVENT_RECORD = 5;

    /**
     * Device action codes for ptzAction; the movements take 0 to 7, and stop is the separate value
     * 100.
     */
    public static final int PTZ_PAN_LEFT = 0;
    public static final int PTZ_PAN_RIGHT = 1;
    public static final int PTZ_TILT_UP = 2;
    public static final int PTZ_TILT_DOWN = 3;
    public static final int PTZ_ZOOM_IN = 4;
    public static final int PTZ_ZOOM_OUT = 5;
    public static final int PTZ_FOCUS_IN = 6;
    public static final int PTZ_FOCUS_OUT = 7;
    public static final int PTZ_STOP = 100;

    private static void onConnection( int key, int status, String message )
    {
        _listener.onConnection( key, status, message );
    }

    private static void onVideo( int key, int channel, int width, int height )
    {
        _listener.onVideo( key, channel, width, height );
    }

    private static void onEvent( int key, int channel, int code, String name, String message )
    {
        _listener.onEvent( key, channel, code, name, message );
    }

    /**
     * Only one listener exists for every session key, and each setListener call replaces the
     * previous one.
     */
    private static Listener _listener;

    public static void setListener( Listener listener )
    {
        _listener = listener;
    }

    public static native void create( int key );
    public static native void delete( int key );
    /**
     * LiveActivity passes this port to the search screen as its Port extra.
     */
    public static native int playbackPort( int key );
    public static native void connect( int key, String host, int port, String user, String pass );
    public static native void disconnect( int key );
    public static native String currentTime( int key );
    public static native int channelCount( int key );
    public static native String channelName( int key, int channel );
    public static native boolean hasPtz( int key, int channel );
    /**
     * channels is a bit mask in which bit n selects channel n; LiveActivity passes split as true
     * when more than four views share a page.
     */
    public static native void showVideo( int key, int channels, boolean split );
    public static native void drawVideo( int key, int channel );
    /**
     * action is one of the PTZ_ constants above.
     */
    public static native void ptzAction( int key, int channel, int action );
}
