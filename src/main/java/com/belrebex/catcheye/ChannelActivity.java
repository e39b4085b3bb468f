/*
 * Subclasses fill _channels and then call notifyDataSetChanged, which rebuilds every page through
 * the PagerAdapter and sends the chosen page to showPage and the subclass's pageSelected. For each
 * page the adapter builds a grid in which every channel gets a fresh GLSurfaceView run by its
 * GLRenderer, and the view is stored back on the Channel so frame callbacks can ask for a redraw.
 * _page is the state they all share: page swipes, PTZ touches and snapshots read it, and it
 * indexes _channels directly only at division 1.
 */
package com.belrebex.catcheye;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalroria.security.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The part that the live and search screens share: the channels of a session shown in pages of
 * getDivision() video views, the options menu that picks the division and takes snapshots, and,
 * where the layout has them, the PTZ controls of a page that shows one PTZ channel.
 */
public abstract class ChannelActivity extends SherlockFragmentActivity
{
    /**
     * Menu ids in division order: index i selects (i+1)*(i+1) views per page, so 1, 4, 9 or 16.
     */
    private static final int[] DIVISIONS = { R.id.division_1, R.id.division_4, R.id.division_9, R.id.division_16 };

    /**
     * One channel of the session, with its renderer and whichever view currently shows it.
     */
    public static class Channel
    {
        final String _name;
        final boolean _ptz;
        final GLRenderer _renderer;
        /**
         * Set on the UI thread when a page is built and read by frame callbacks; volatile so a
         * callback sees the latest view, and null until the channel's page is first built.
         */
        volatile GLSurfaceView _view;

        public Channel( String name, boolean ptz, GLRenderer renderer )
        {
            _name = name;
            _ptz = ptz;
            _renderer = renderer;
        }

        public Channel( String name, GLRenderer renderer )
        {
            this( name, false, renderer );
        }

        /**
         * Called by the native side when a new frame of the given size is ready to draw.
         */
        public void videoUpdate( int width, int height )
        {
            // Width and height are ignored here; only a redraw is requested.
            render();
        }

        public void setVideoLoss( boolean videoLoss )
        {
            // The flag is set before the redraw so that the next frame sees it.
            _renderer._videoLoss = videoLoss;
            render();
        }

        private void render()
        {
            // Read once into a local so the null check and requestRender use the same view even if
            // a page rebuild replaces _view in between.
            GLSurfaceView view = _view;
            if( view != null )
            {
                view.requestRender();
            }
        }
    }

    protected final List<Channel> _channels = new ArrayList<Channel>();

    protected final PagerAdapter _adapter = new PagerAdapter()
    {
        @Override
        public int getCount()
        {
            // Pages round up: 5 channels give (5+3)/4 = 2 pages at division 4, one page at
            // division 9 and five at division 1; no channels give no pages.
            return ( channelCount() + getDivision() - 1 ) / getDivision();
        }

        @Override
        public int getItemPosition( Object object )
        {
            // Every page counts as gone on notifyDataSetChanged, so a new division rebuilds all
            // grids rather than keeping grids of the old size.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject( View view, Object object )
        {
            return view == object;
        }

        @Override
        public Object instantiateItem( ViewGroup container, int page )
        {
            // A square grid of getDivision() views, filled from the page's first channel.
            int side = (int)Math.sqrt( getDivision() );
            LinearLayout grid = new LinearLayout( ChannelActivity.this );
            grid.setOrientation( LinearLayout.VERTICAL );
            for( int row = 0; row < side; ++row )
            {
                LinearLayout line = new LinearLayout( ChannelActivity.this );
                for( int column = 0; column < side; ++column )
                {
                    // At division 4 (side 2), page 1, row 1, column 0 gives index 4 + 2 + 0 = 6.
                    int index = page * getDivision() + row * side + column;
                    View view = new View( ChannelActivity.this );
                    // Cells past the last channel keep an empty plain view so the grid stays
                    // square.
                    if( index < channelCount() )
                    {
                        Channel channel = _channels.get( index );
                        // A new view every time the page is built; _view is repointed so redraw
                        // requests go to the visible one.
                        channel._view = new GLSurfaceView( ChannelActivity.this );
                        // The client version must be set before setRenderer, which starts the GL
                        // thread.
                        channel._view.setEGLContextClientVersion( 2 );
                        channel._view.setRenderer( channel._renderer );
                        // Draws only when render() asks, that is on a new frame or a change of
                        // video loss.
                        channel._view.setRenderMode( GLSurfaceView.RENDERMODE_WHEN_DIRTY );
                        view = channel._view;
                    }
                    // A width of 0 with weight 1 gives every column an equal share; rows do the
                    // same with height below.
                    line.addView( view, new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.MATCH_PARENT, 1 ) );
                }
                grid.addView( line, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 0, 1 ) );
            }
            container.addView( grid );
            return grid;
        }

        @Override
        public void destroyItem( ViewGroup container, int page, Object object )
        {
            container.removeView( (View)object );
        }
    };

    private final int _layout;
    private final int _menu;
    /**
     * Starts at four views per page; only the division menu changes it, and always to a square
     * number.
     */
    private int _division = 4;
    /**
     * Index of the shown page; at division 1 it is also the index of the shown channel, which the
     * PTZ controls depend on.
     */
    private int _page;
    private ViewPager _pager;
    /**
     * The PTZ control group, or null when the layout has none.
     */
    private View _ptz;

    /**
     * layout becomes the content view in onCreate; menu is inflated after the shared channels
     * menu.
     */
    protected ChannelActivity( int layout, int menu )
    {
        _layout = layout;
        _menu = menu;
    }

    /**
     * Called on every page change, including the forced one from notifyDataSetChanged, after _page
     * is set.
     */
    protected abstract void pageSelected( int page );

    public int getDivision()
    {
        return _division;
    }

    public int channelCount()
    {
        return _channels.size();
    }

    /**
     * Rebuilds the pages and shows the given one.
     */
    public void notifyDataSetChanged( int page )
    {
        // Set before the adapter is notified so the page listener, which ignores page == _page,
        // does not show this page a second time.
        _page = page;
        _adapter.notifyDataSetChanged();
        // Because the listener skips this page, showPage is called directly.
        _pager.setCurrentItem( page, false );
        showPage( page );
    }

    private void showPage( int page )
    {
        _page = page;
        pageSelected( page );
        if( _ptz != null )
        {
            // PTZ only when one channel fills the page, so the page equals the channel index; the
            // count check covers a session with no channels.
            boolean ptz = getDivision() == 1 && page < channelCount() && _channels.get( page )._ptz;
            _ptz.setVisibility( ptz ? View.VISIBLE : View.GONE );
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( _layout );
        // The title comes from the Name extra of the launching intent.
        setTitle( getIntent().getStringExtra( "Name" ) );

        _pager = (ViewPager)findViewById( R.id.pager );
        _pager.setAdapter( _adapter );
        _pager.setOnPageChangeListener(
            new ViewPager.SimpleOnPageChangeListener()
            {
                @Override
                public void onPageSelected( int page )
                {
                    // Rebuilt pages may select one while the channels are gone.
                    if( page != _page && page < _adapter.getCount() )
                    {
                        showPage( page );
                    }
                }
            }
        );

        // Each PTZ control sends its tag's view code while it is held, and -1 when it is let go.
        _ptz = findViewById( R.id.ptz );
        // Each child of the ptz group is one control; the loop is skipped when the layout has no
        // group.
        for( int i = 0; _ptz != null && i < ( (ViewGroup)_ptz ).getChildCount(); ++i )
        {
            View control = ( (ViewGroup)_ptz ).getChildAt( i );
            // Every tag must be an integer string, or parsing throws while the screen is being
            // created.
            final int action = Integer.parseInt( (String)control.getTag() );
            control.setOnTouchListener(
                new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch( View view, MotionEvent event )
                    {
                        switch( event.getActionMasked() )
                        {
                        case MotionEvent.ACTION_DOWN:
                            // _page is read at touch time; the controls show only at division 1,
                            // where it names the channel.
                            _channels.get( _page )._renderer.ptzAction( action );
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            _channels.get( _page )._renderer.ptzAction( -1 );
                            break;
                        }
                        // The event is not consumed, so the control's own touch handling still
                        // runs.
                        return false;
                    }
                }
            );
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // The shared division and snapshot items come first, then the subclass's own items.
        getSupportMenuInflater().inflate( R.menu.channels, menu );
        getSupportMenuInflater().inflate( _menu, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        if( item.getItemId() == R.id.menu_snapshot )
        {
            // Only the shown page's channels: at division 4 with 5 channels, page 1 saves channel
            // 4 alone.
            for( int i = _page * getDivision(); i < channelCount() && i < ( _page + 1 ) * getDivision(); ++i )
            {
                _channels.get( i )._renderer.saveImage();
            }
            return true;
        }
        for( int i = 0; i < DIVISIONS.length; ++i )
        {
            if( item.getItemId() == DIVISIONS[ i ] )
            {
                // i = 2 gives 9 views per page; the page goes back to 0 because the old page
                // number can exceed the new count.
                _division = ( i + 1 ) * ( i + 1 );
                notifyDataSetChanged( 0 );
                return true;
            }
        }
        return super.onOptionsItemSelected( item );
    }
}
