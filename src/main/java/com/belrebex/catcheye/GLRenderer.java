/*
 * Each renderer owns one GL program and one texture, made on the GL thread in onSurfaceCreated and
 * made again whenever the surface is created again. onSurfaceChanged records the view size for
 * subclasses. onDrawFrame leaves the program, texture unit 0 and both vertex attributes set up, so
 * a subclass calls it first and then uploads its image and draws.
 */
package com.belrebex.catcheye;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.jalroria.security.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws one channel of a session. onDrawFrame binds a texture and a program that map it onto the
 * whole view as a four-vertex triangle strip, for the subclasses to fill and draw.
 */
public abstract class GLRenderer implements GLSurfaceView.Renderer
{
    private static final String VERTEX_SHADER =
        "attribute vec2 aPosition; attribute vec2 aTexture; varying vec2 vTexture;" +
        "void main() { gl_Position = vec4( aPosition, 0.0, 1.0 ); vTexture = aTexture; }";
    private static final String FRAGMENT_SHADER =
        "precision mediump float; uniform sampler2D uTexture; varying vec2 vTexture;" +
        "void main() { gl_FragColor = texture2D( uTexture, vTexture ); }";

    // x, y, s, t of each corner; t runs down, as bitmap rows do.
    private static final float[] STRIP = { -1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0 };

    protected final int _key;
    protected final int _channel;
    protected final Context _context;
    protected final Bitmap _backImage;
    /**
     * Written by Channel.setVideoLoss on the caller's thread and read while drawing on the GL
     * thread.
     */
    protected volatile boolean _videoLoss = false;
    /**
     * Zero until the first onSurfaceChanged.
     */
    protected int _viewWidth;
    protected int _viewHeight;

    private final FloatBuffer _strip;
    private int _program;
    private int _texture;

    public GLRenderer( int key, int channel, Context context )
    {
        _key = key;
        _channel = channel;
        _context = context;
        // Decoded once for each renderer, not for each frame.
        _backImage = BitmapFactory.decodeResource( context.getResources(), R.drawable.video_loss );
        // Direct and in native order, as glVertexAttribPointer needs for client memory; 16 floats
        // take 64 bytes.
        _strip = ByteBuffer.allocateDirect( STRIP.length * 4 ).order( ByteOrder.nativeOrder() ).asFloatBuffer();
        // Rewound so reads start at the first corner.
        _strip.put( STRIP ).position( 0 );
    }

    public abstract void saveImage();

    /**
     * Moves the camera by a view code: 1..6 for up, down, left, right, zoom in and zoom out, -1 to
     * stop. Only channels with PTZ take it.
     */
    public void ptzAction( int action )
    {
    }

    private static int loadShader( int type, String source )
    {
        int shader = GLES20.glCreateShader( type );
        GLES20.glShaderSource( shader, source );
        GLES20.glCompileShader( shader );
        return shader;
    }

    @Override
    public void onSurfaceCreated( GL10 gl, EGLConfig config )
    {
        _program = GLES20.glCreateProgram();
        GLES20.glAttachShader( _program, loadShader( GLES20.GL_VERTEX_SHADER, VERTEX_SHADER ) );
        GLES20.glAttachShader( _program, loadShader( GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER ) );
        GLES20.glLinkProgram( _program );

        int[] textures = new int[ 1 ];
        GLES20.glGenTextures( 1, textures, 0 );
        _texture = textures[ 0 ];
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, _texture );
        // The default minifying filter uses mipmaps; linear filtering together with edge clamping
        // lets OpenGL ES 2.0 sample a texture of any size.
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
    }

    @Override
    public void onSurfaceChanged( GL10 gl, int width, int height )
    {
        _viewWidth = width;
        _viewHeight = height;
        // Covers the whole view, which matches the strip's corners at -1 and 1.
        GLES20.glViewport( 0, 0, width, height );
    }

    @Override
    public void onDrawFrame( GL10 gl )
    {
        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
        GLES20.glUseProgram( _program );
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, _texture );
        // The sampler reads unit 0, which is the unit just made active.
        GLES20.glUniform1i( GLES20.glGetUniformLocation( _program, "uTexture" ), 0 );
        int position = GLES20.glGetAttribLocation( _program, "aPosition" );
        int texture = GLES20.glGetAttribLocation( _program, "aTexture" );
        // Both pointers read from the buffer's current position, 0 for x and y and then 2 for s
        // and t, with a 16-byte stride that spans the four floats of one corner.
        _strip.position( 0 );
        GLES20.glVertexAttribPointer( position, 2, GLES20.GL_FLOAT, false, 16, _strip );
        _strip.position( 2 );
        GLES20.glVertexAttribPointer( texture, 2, GLES20.GL_FLOAT, false, 16, _strip );
        GLES20.glEnableVertexAttribArray( position );
        GLES20.glEnableVertexAttribArray( texture );
    }
}
