/*
 * Static Java face of a native playback client, keyed by an int session like the live client. A
 * session is created, connected, and then positioned with changeDate and changeTime, played at a
 * chosen rate or stepped frame by frame, and drawn per channel. The private static on* methods,
 * not called from Java here, pass connection, video and time or end-of-file events to the single
 * static listener. That listener must be set before callbacks arrive, since the forwarders do not
 * check it for null.
 */
package com.belrebex.catcheye.jni.lily;

public class Search
{
    public interface Listener
    {
        public void onConnection( int key, int status, String message );
        public void onVideo( int key, int channel, int width, int height );
        public void onEvent( int key, int cmd, int value );
    }

    /**
     * Values of the status argument of onConnection, numbered the same as in the live client.
     */
    public static final int CONNECTION_STATUS_DISCONNECT = 0;
    public static final int CONNECTION_STATUS_CONNECT = 1;
    public static final int CONNECTION_STATUS_READY = 2;

    /**
     * Values of the cmd argument of onEvent.
     */
    public static final int EVENT_TIME = 1;
    public static final int EVENT_EOF = 2;

    private static void onConnection( int key, int status, String message )
    {
        _listener.onConnection( key, status, message );
    }

    private static void onVideo( int key, int channel, int width, int height )
    {
        _listener.onVideo( key, channel, width, height );
    }

    private static void onEvent( int key, int cmd, int value )
    {
        _listener.onEvent( key, cmd, value );
    }

    /**
     * One listener is shared by all keys; setting it again replaces the previous one.
     */
    private static Listener _listener;

    public static void setListener( Listener listener )
    {
        _listener = listener;
    }

    public static native void create( int key );
    public static native void delete( int key );
    public static native void connect( int key, String host, int port, String user, String pass );
    public static native void disconnect( int key );
    public static native String currentDate( int key );
    public static native String currentTime( int key );
    public static native int channelCount( int key );
    public static native String channelName( int key, int channel );
    /**
     * channels is a bit mask of the channels to show, as in the live client.
     */
    public static native void showVideo( int key, int channels, boolean split );
    public static native void drawVideo( int key, int channel );
    /**
     * The playback date and time are set through separate integer fields rather than one string.
     */
    public static native void changeDate( int key, int yyyy, int mm, int dd );
    public static native void changeTime( int key, int hh, int mm, int ss );
    public static native void changeRate( int key, double rate );
    /**
     * forward chooses the direction of a single step.
     */
    public static native void step( int key, boolean forward );
}
