/* Stand-in for the vendor's "lily" library (built as liblily and liblily-neon): the natives of
 * jni.lily.Live and jni.lily.Search, served by the stand-in DVRs of dvr.conf ($DVR_CONF) instead of
 * a device. Callbacks run on the calling thread; each command is appended to $DVR_LOG, if set. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <time.h>

#define CHANNELS 32
#define SESSIONS 16
#define LIVE_EVENT_VDLOSS 4
#define SEARCH_EVENT_TIME 1
#define SEARCH_EVENT_EOF 2

struct dvr
{
    char host[64], user[64], pass[64], name[CHANNELS][64];
    int livePort, playbackPort, width, height, channels, ptz[CHANNELS], loss[CHANNELS];
};

struct session
{
    int used, key, connected;
    struct dvr dvr;
    /* Search only: the day played (its 00:00:00), the position, both in seconds since the epoch,
     * the rate and the time at which the position was last moved. */
    double day, position, rate, stamp;
};

static struct session live[ SESSIONS ], search[ SESSIONS ];

static double now( void )
{
    struct timeval tv;
    gettimeofday( &tv, NULL );
    return tv.tv_sec + tv.tv_usec / 1e6;
}

static double midnight( double t )
{
    time_t seconds = (time_t)t;
    struct tm tm;
    localtime_r( &seconds, &tm );
    tm.tm_hour = tm.tm_min = tm.tm_sec = 0;
    tm.tm_isdst = -1;
    return mktime( &tm );
}

static jstring format( JNIEnv *env, double t, const char *pattern )
{
    char text[ 32 ];
    time_t seconds = (time_t)t;
    struct tm tm;
    strftime( text, sizeof text, pattern, localtime_r( &seconds, &tm ) );
    return ( *env )->NewStringUTF( env, text );
}

static struct session *find( struct session *table, int key, int create )
{
    struct session *unused = NULL;
    for( int i = 0; i < SESSIONS; ++i )
    {
        if( table[ i ].used && table[ i ].key == key )
            return &table[ i ];
        if( !table[ i ].used && unused == NULL )
            unused = &table[ i ];
    }
    if( !create || unused == NULL )
        return NULL;
    memset( unused, 0, sizeof *unused );
    unused->used = 1;
    unused->key = key;
    return unused;
}

static void forget( struct session *table, int key )
{
    struct session *s = find( table, key, 0 );
    if( s != NULL )
        s->used = 0;
}

static struct session *connected( struct session *table, int key )
{
    struct session *s = find( table, key, 0 );
    return s != NULL && s->connected ? s : NULL;
}

static void logCommand( const char *side, int key, const char *command, ... )
{
    const char *path = getenv( "DVR_LOG" );
    FILE *file = path != NULL ? fopen( path, "a" ) : NULL;
    if( file == NULL )
        return;
    va_list args;
    va_start( args, command );
    fprintf( file, "%s %d ", side, key );
    vfprintf( file, command, args );
    fputc( '\n', file );
    va_end( args );
    fclose( file );
}

/* Reads the DVR on host at port (its live or playback port) from the list; 1 when found. */
static int readDvr( const char *host, int port, int playback, struct dvr *dvr )
{
    const char *path = getenv( "DVR_CONF" );
    FILE *file = fopen( path != NULL ? path : "stubs/dvr.conf", "r" );
    char line[ 4096 ];
    int found = 0, used;
    while( file != NULL && !found && fgets( line, sizeof line, file ) != NULL )
    {
        memset( dvr, 0, sizeof *dvr );
        if( line[ 0 ] == '#' || sscanf( line, "%63s %d %d %63s %63s %d %d%n", dvr->host, &dvr->livePort,
                &dvr->playbackPort, dvr->user, dvr->pass, &dvr->width, &dvr->height, &used ) < 7 )
            continue;
        found = strcmp( dvr->host, host ) == 0 && port == ( playback ? dvr->playbackPort : dvr->livePort );
        for( char *token = strtok( line + used, " \t\r\n" ); token != NULL && dvr->channels < CHANNELS; token = strtok( NULL, " \t\r\n" ) )
        {
            int channel = dvr->channels++;
            dvr->ptz[ channel ] = strstr( token, ":ptz" ) != NULL;
            dvr->loss[ channel ] = strstr( token, ":loss" ) != NULL;
            snprintf( dvr->name[ channel ], sizeof dvr->name[ channel ], "%.*s", (int)strcspn( token, ":" ), token );
        }
    }
    if( file != NULL )
        fclose( file );
    return found;
}

/* Logs in to the DVR: NULL when connected, else the message of the failure. */
static const char *login( JNIEnv *env, const char *side, struct session *s, jstring host, int port, jstring user, jstring pass )
{
    const char *h = ( *env )->GetStringUTFChars( env, host, NULL );
    const char *u = ( *env )->GetStringUTFChars( env, user, NULL );
    const char *p = ( *env )->GetStringUTFChars( env, pass, NULL );
    const char *error = NULL;
    logCommand( side, s->key, "connect %s %d %s", h, port, u );
    if( !readDvr( h, port, strcmp( side, "Search" ) == 0, &s->dvr ) )
        error = "Connection Failed";
    else if( strcmp( u, s->dvr.user ) != 0 || strcmp( p, s->dvr.pass ) != 0 )
        error = "Login Failed";
    s->connected = error == NULL;
    ( *env )->ReleaseStringUTFChars( env, host, h );
    ( *env )->ReleaseStringUTFChars( env, user, u );
    ( *env )->ReleaseStringUTFChars( env, pass, p );
    return error;
}

/* The callbacks return 0 when the Java side threw, so that no further call is made. */
static int onConnection( JNIEnv *env, jclass cls, int key, int status, const char *message )
{
    jmethodID method = ( *env )->GetStaticMethodID( env, cls, "onConnection", "(IILjava/lang/String;)V" );
    ( *env )->CallStaticVoidMethod( env, cls, method, key, status, ( *env )->NewStringUTF( env, message ) );
    return !( *env )->ExceptionCheck( env );
}

static void showVideo( JNIEnv *env, jclass cls, const char *side, struct session *s, int key, int channels, int split )
{
    logCommand( side, key, "showVideo %d %d", channels, split );
    jmethodID method = ( *env )->GetStaticMethodID( env, cls, "onVideo", "(IIII)V" );
    for( int i = 0; s != NULL && i < s->dvr.channels && !( *env )->ExceptionCheck( env ); ++i )
    {
        if( channels & ( 1u << i ) )
            ( *env )->CallStaticVoidMethod( env, cls, method, key, i, s->dvr.width, s->dvr.height );
    }
}

static void disconnect( JNIEnv *env, jclass cls, const char *side, struct session *table, int key )
{
    struct session *s = connected( table, key );
    logCommand( side, key, "disconnect" );
    if( s != NULL )
    {
        s->connected = 0;
        onConnection( env, cls, key, 0, "" );
    }
}

static jstring channelName( JNIEnv *env, struct session *s, int channel )
{
    return ( *env )->NewStringUTF( env, s != NULL && channel >= 0 && channel < s->dvr.channels ? s->dvr.name[ channel ] : "" );
}

#define LIVE( type, name ) JNIEXPORT type JNICALL Java_com_belrebex_catcheye_jni_lily_Live_##name
#define SEARCH( type, name ) JNIEXPORT type JNICALL Java_com_belrebex_catcheye_jni_lily_Search_##name

LIVE( void, create )( JNIEnv *env, jclass cls, jint key )
{
    find( live, key, 1 );
}

LIVE( void, delete )( JNIEnv *env, jclass cls, jint key )
{
    forget( live, key );
}

LIVE( jint, playbackPort )( JNIEnv *env, jclass cls, jint key )
{
    struct session *s = connected( live, key );
    return s != NULL ? s->dvr.playbackPort : 0;
}

LIVE( void, connect )( JNIEnv *env, jclass cls, jint key, jstring host, jint port, jstring user, jstring pass )
{
    struct session *s = find( live, key, 1 );
    const char *error = login( env, "Live", s, host, port, user, pass );
    if( error != NULL )
    {
        onConnection( env, cls, key, 0, error );
        return;
    }
    if( !onConnection( env, cls, key, 1, "" ) || !onConnection( env, cls, key, 2, "" ) )
        return;
    jmethodID method = ( *env )->GetStaticMethodID( env, cls, "onEvent", "(IIILjava/lang/String;Ljava/lang/String;)V" );
    for( int i = 0; i < s->dvr.channels && !( *env )->ExceptionCheck( env ); ++i )
    {
        if( s->dvr.loss[ i ] )
            ( *env )->CallStaticVoidMethod( env, cls, method, key, i, LIVE_EVENT_VDLOSS, ( *env )->NewStringUTF( env, "1" ), ( *env )->NewStringUTF( env, "" ) );
    }
}

LIVE( void, disconnect )( JNIEnv *env, jclass cls, jint key )
{
    disconnect( env, cls, "Live", live, key );
}

LIVE( jstring, currentTime )( JNIEnv *env, jclass cls, jint key )
{
    return connected( live, key ) != NULL ? format( env, now(), "%Y-%m-%d %H:%M:%S" ) : ( *env )->NewStringUTF( env, "" );
}

LIVE( jint, channelCount )( JNIEnv *env, jclass cls, jint key )
{
    struct session *s = connected( live, key );
    return s != NULL ? s->dvr.channels : 0;
}

LIVE( jstring, channelName )( JNIEnv *env, jclass cls, jint key, jint channel )
{
    return channelName( env, connected( live, key ), channel );
}

LIVE( jboolean, hasPtz )( JNIEnv *env, jclass cls, jint key, jint channel )
{
    struct session *s = connected( live, key );
    return s != NULL && channel >= 0 && channel < s->dvr.channels && s->dvr.ptz[ channel ];
}

LIVE( void, showVideo )( JNIEnv *env, jclass cls, jint key, jint channels, jboolean split )
{
    showVideo( env, cls, "Live", connected( live, key ), key, channels, split );
}

LIVE( void, drawVideo )( JNIEnv *env, jclass cls, jint key, jint channel )
{
}

LIVE( void, ptzAction )( JNIEnv *env, jclass cls, jint key, jint channel, jint action )
{
    logCommand( "Live", key, "ptzAction %d %d", channel, action );
}

static void onSearchEvent( JNIEnv *env, jclass cls, int key, int cmd, int value )
{
    jmethodID method = ( *env )->GetStaticMethodID( env, cls, "onEvent", "(III)V" );
    ( *env )->CallStaticVoidMethod( env, cls, method, key, cmd, value );
}

/* Moves the playback to position. Recordings run from 00:00:00 of the day to 23:59:59, or to the
 * DVR clock on its own date, and a day after that has none: a position past either end stops
 * there, pauses and sends EVENT_EOF with the seconds of the day. */
static void seek( JNIEnv *env, jclass cls, struct session *s, double position )
{
    double today = midnight( now() );
    double end = s->day < today ? s->day + 86399 : s->day == today ? now() : s->day;
    s->position = position < s->day ? s->day : position > end ? end : position;
    if( s->position != position )
    {
        s->rate = 0;
        onSearchEvent( env, cls, s->key, SEARCH_EVENT_EOF, (int)( s->position - s->day ) );
    }
}

/* The search session of key, its position moved by the rate for the time since the last move. */
static struct session *playing( JNIEnv *env, jclass cls, int key )
{
    struct session *s = connected( search, key );
    if( s != NULL )
    {
        double t = now(), elapsed = t - s->stamp;
        s->stamp = t;
        if( s->rate != 0 )
            seek( env, cls, s, s->position + s->rate * elapsed );
    }
    return s;
}

SEARCH( void, create )( JNIEnv *env, jclass cls, jint key )
{
    find( search, key, 1 );
}

SEARCH( void, delete )( JNIEnv *env, jclass cls, jint key )
{
    forget( search, key );
}

SEARCH( void, connect )( JNIEnv *env, jclass cls, jint key, jstring host, jint port, jstring user, jstring pass )
{
    struct session *s = find( search, key, 1 );
    const char *error = login( env, "Search", s, host, port, user, pass );
    if( error != NULL )
    {
        onConnection( env, cls, key, 0, error );
        return;
    }
    s->stamp = now();
    s->day = s->position = midnight( s->stamp );
    s->rate = 0;
    if( onConnection( env, cls, key, 1, "" ) )
        onConnection( env, cls, key, 2, "" );
}

SEARCH( void, disconnect )( JNIEnv *env, jclass cls, jint key )
{
    disconnect( env, cls, "Search", search, key );
}

SEARCH( jstring, currentDate )( JNIEnv *env, jclass cls, jint key )
{
    struct session *s = playing( env, cls, key );
    return s != NULL ? format( env, s->position, "%Y-%m-%d" ) : ( *env )->NewStringUTF( env, "" );
}

SEARCH( jstring, currentTime )( JNIEnv *env, jclass cls, jint key )
{
    struct session *s = playing( env, cls, key );
    return s != NULL ? format( env, s->position, "%Y-%m-%d %H:%M:%S" ) : ( *env )->NewStringUTF( env, "" );
}

SEARCH( jint, channelCount )( JNIEnv *env, jclass cls, jint key )
{
    struct session *s = connected( search, key );
    return s != NULL ? s->dvr.channels : 0;
}

SEARCH( jstring, channelName )( JNIEnv *env, jclass cls, jint key, jint channel )
{
    return channelName( env, connected( search, key ), channel );
}

SEARCH( void, showVideo )( JNIEnv *env, jclass cls, jint key, jint channels, jboolean split )
{
    showVideo( env, cls, "Search", connected( search, key ), key, channels, split );
}

SEARCH( void, drawVideo )( JNIEnv *env, jclass cls, jint key, jint channel )
{
}

SEARCH( void, changeDate )( JNIEnv *env, jclass cls, jint key, jint yyyy, jint mm, jint dd )
{
    struct session *s = playing( env, cls, key );
    logCommand( "Search", key, "changeDate %d %d %d", yyyy, mm, dd );
    if( s == NULL )
        return;
    struct tm tm = { .tm_year = yyyy - 1900, .tm_mon = mm - 1, .tm_mday = dd, .tm_isdst = -1 };
    s->day = s->position = mktime( &tm );
    s->rate = 0;
    onSearchEvent( env, cls, key, s->day <= midnight( now() ) ? SEARCH_EVENT_TIME : SEARCH_EVENT_EOF, 0 );
}

SEARCH( void, changeTime )( JNIEnv *env, jclass cls, jint key, jint hh, jint mm, jint ss )
{
    struct session *s = playing( env, cls, key );
    logCommand( "Search", key, "changeTime %d %d %d", hh, mm, ss );
    if( s != NULL )
        seek( env, cls, s, s->day + hh * 3600 + mm * 60 + ss );
}

SEARCH( void, changeRate )( JNIEnv *env, jclass cls, jint key, jdouble rate )
{
    struct session *s = playing( env, cls, key );
    logCommand( "Search", key, "changeRate %g", rate );
    if( s != NULL )
        s->rate = rate;
}

SEARCH( void, step )( JNIEnv *env, jclass cls, jint key, jboolean forward )
{
    struct session *s = playing( env, cls, key );
    logCommand( "Search", key, "step %d", forward );
    if( s != NULL )
        seek( env, cls, s, s->position + ( forward ? 1 : -1 ) );
}
