/*
 * Foreground service that plays a handed-off queue of content URIs with MediaPlayer, exposing it
 * through a MediaSession and a media notification. The static start validates the request, stores
 * it as pending and starts the service. onStartCommand adopts the pending queue and load opens the
 * current track: its descriptor is opened on a worker thread, then prepared asynchronously on the
 * main looper. Once a track is prepared, the next queue position is prepared in a second player
 * and chained for a gapless switch. The static fields active, pending and terminal let callers
 * read a State at any stage, and finish stores the last one before shutdown releases everything.
 */
package com.calrelio.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public final class AudioService extends Service {
  /**
   * Receives each published State and the terminal one from finish.
   */
  interface Listener { void onState(State state); }
  static final class State {
    final int index; final long positionMs; final boolean playing, ended, error;
    State(int index,long ms,boolean playing,boolean ended,boolean error){
      this.index=index;this.positionMs=ms;this.playing=playing;this.ended=ended;this.error=error;
    }
  }

  private static final String CHANNEL = "calrelio.playback";
  private static final int NOTIFICATION = 210;
  /**
   * The open window of 45000 ms covers opening the descriptor; the current player then gets 25000
   * ms to prepare.
   */
  private static final long PREPARE_TIMEOUT_MS = 25000L;
  private static final long OPEN_TIMEOUT_MS = 45000L;
  private static Listener listener;
  /**
   * The instance owning the current queue; nearly every method returns unless it is this, so late
   * callbacks of a shut-down instance do nothing.
   */
  private static AudioService active;
  /**
   * A validated request waiting for onStartCommand to adopt it.
   */
  private static Queue pending;
  /**
   * The last State recorded by finish or onDestroy; cleared by start and stop.
   */
  private static State terminal;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final AudioAttributes attributes = new AudioAttributes.Builder()
      .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build();
  /**
   * Posted for 600000 ms after each pause, so a service left paused for ten minutes stops without
   * an error.
   */
  private final Runnable timeout = () -> finish(false,false);
  private final Runnable loadingTimeout = () -> finish(false,true);
  private MediaSession session;
  private AudioManager manager;
  private AudioFocusRequest focus;
  /**
   * Incremented per focus request, so a listener from an abandoned request ignores later changes.
   */
  private int focusToken;
  private PendingIntent open;
  /**
   * staged is the player prepared for the following track, and linkedIndex is its queue index once
   * it is chained, or -1.
   */
  private MediaPlayer player, staged;
  private boolean foreground;
  private boolean ready,playing,seeking;
  private boolean resumeAfterFocus;
  private int index,linkedIndex=-1;
  private long position,duration;
  private Queue queue;
  /**
   * The wake lock is not reference counted, so one release frees it however often it was acquired.
   */
  private PowerManager.WakeLock preparing;

  private final BroadcastReceiver noisy = new BroadcastReceiver() {
    @Override public void onReceive(Context context,Intent intent){
      if(AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))pause(false);
    }
  };

  static void listen(Listener value){listener=value;}

  static boolean start(Context context,List<Uri> files,List<String> titles,int index,long ms,String repeat){
    // Rejects any request whose lists differ in length or whose index falls outside them.
    if(files==null||titles==null||files.size()!=titles.size()||index<0||index>=files.size())return false;
    // Only content URIs served by other apps' providers are accepted.
    for(Uri uri:files)if(uri==null||!"content".equals(uri.getScheme())||uri.getHost()==null||
        context.getPackageName().equals(uri.getAuthority()))return false;
    Queue request = new Queue(files,titles,index,ms,repeat);
    try{ context.startForegroundService(new Intent(context,AudioService.class).setAction("start"));}
    catch(RuntimeException e){return false;}
    // pending and terminal are only set once the start request succeeded; onStartCommand later
    // adopts pending.
    terminal=null;pending=request;return true;
  }

  /**
   * Returns the requested starting state before adoption, a live snapshot while playing, or the
   * terminal state, which may be null.
   */
  static State state(){return pending!=null?pending.initial:active!=null?active.snapshot():terminal;}
  static State take(Context context){State value=state();stop(context);return value;}
  /**
   * Clearing pending makes onStartCommand drop a start that has not been adopted yet.
   */
  static void stop(Context context){
    pending=null;terminal=null;
    if(active!=null)active.shutdown();
  }

  @Override public IBinder onBind(Intent intent){return null;}

  @Override public void onCreate(){
    super.onCreate();
    NotificationChannel channel = new NotificationChannel(CHANNEL,"재생목록",NotificationManager.IMPORTANCE_LOW);
    channel.setSound(null,null);
    getSystemService(NotificationManager.class).createNotificationChannel(channel);
    PowerManager power=getSystemService(PowerManager.class);
    preparing=power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"calrelio:prepare");
    preparing.setReferenceCounted(false);
    manager=getSystemService(AudioManager.class);
    // The activity flags bring back an existing activity instead of stacking a new one.
    Intent launch=new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
    open=PendingIntent.getActivity(this,0,launch,PendingIntent.FLAG_IMMUTABLE);
    session=new MediaSession(this,"calrelio");
    session.setSessionActivity(open);
    session.setCallback(new MediaSession.Callback(){
      @Override public void onPlay(){AudioService.this.play();}
      @Override public void onPause(){AudioService.this.pause(false);}
      @Override public void onSkipToNext(){AudioService.this.skip(1,false);}
      @Override public void onSkipToPrevious(){AudioService.this.skip(-1,false);}
      @Override public void onStop(){AudioService.this.finish(false,false);}
      @Override public void onSeekTo(long ms){AudioService.this.seek(ms);}
    },handler);
    IntentFilter filter=new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    if(Build.VERSION.SDK_INT>=33)registerReceiver(noisy,filter,Context.RECEIVER_NOT_EXPORTED);
    else registerReceiver(noisy,filter);
  }

  @Override public int onStartCommand(Intent intent,int flags,int id){
    String action=intent==null?"":intent.getAction();
    // A start with a request waiting replaces any earlier queue, player and focus before loading
    // the requested index and position.
    if("start".equals(action)&&pending!=null){
      releasePlayer();abandonFocus();queue=pending;pending=null;active=this;
      session.setActive(true);load(queue.initial.index,queue.initial.positionMs);
    } else if(active!=this){
      // A service started with startForegroundService must still call startForeground, so an
      // unmatched start does so before stopping itself.
      if("start".equals(action)){try{startForeground(NOTIFICATION,notification("calrelio"));}catch(RuntimeException ignored){}}
      stopSelfResult(id);
    } else if("pause".equals(action))pause(false); else if("play".equals(action))play();
    else if("next".equals(action))skip(1,false); else if("previous".equals(action))skip(-1,false);
    else if("stop".equals(action))finish(false,false);
    // START_NOT_STICKY keeps the system from restarting the service after it is killed.
    return START_NOT_STICKY;
  }

  private void load(int value,long ms) {
    if(active!=this)return;
    releasePlayer();handler.removeCallbacks(timeout);index=value;position=ms;duration=0;
    // playing is set so onPrepared starts playback, and publish shows a buffering state; publish
    // can finish the service, hence the second check.
    playing=true;resumeAfterFocus=false;publish();
    if(active!=this)return;
    MediaPlayer next=new MediaPlayer();player=next;
    try{
      // The wake lock lasts 25000 + 45000 + 5000 = 75000 ms, longer than both timeouts together.
      preparing.acquire(PREPARE_TIMEOUT_MS+OPEN_TIMEOUT_MS+5000L);
      handler.postDelayed(loadingTimeout,OPEN_TIMEOUT_MS);
      next.setWakeMode(this,PowerManager.PARTIAL_WAKE_LOCK);next.setAudioAttributes(attributes);
      next.setOnPreparedListener(mp->{
        if(mp!=player)return;
        ready=true;duration=Math.max(0,mp.getDuration());
        if(position>0)seek(position);
        if(playing)play();else publish();
        // seek or play can finish the service, so the player is checked again before staging the
        // next track.
        if(mp==player)prepareFollowing(mp);
        releasePreparation();
      });
      bindPlayer(next);
      openDocument(next,queue.uris.get(value));
    } catch(RuntimeException e){finish(false,true);}
  }

  private void openDocument(MediaPlayer next,Uri uri){
    // Opening a content URI can block, so it runs on a new thread and the result is posted back to
    // the main handler.
    new Thread(()->{
      AssetFileDescriptor opened=null;
      try{opened=getContentResolver().openAssetFileDescriptor(uri,"r");}
      catch(IOException|RuntimeException ignored){}
      final AssetFileDescriptor descriptor=opened;
      handler.post(()->{
        // The descriptor is closed when this block ends, including when the player has meanwhile
        // become stale.
        try(AssetFileDescriptor fd=descriptor){
          if(next!=player&&next!=staged)return;
          if(fd==null)throw new IOException("File unavailable");
          // Only the current player switches from the open timeout to the prepare timeout; a
          // staged player has none.
          if(next==player){
            handler.removeCallbacks(loadingTimeout);
            handler.postDelayed(loadingTimeout,PREPARE_TIMEOUT_MS);
          }
          next.setDataSource(fd);
          next.prepareAsync();
        }catch(IOException|RuntimeException ignored){failedPlayer(next);}
      });
    },"calrelio-open-audio").start();
  }

  private void failedPlayer(MediaPlayer mp){
    // A failing current player ends playback with an error, while a failing staged player is only
    // discarded.
    if(mp==player)finish(false,true); else if(mp==staged)discardFollowing();
  }

  private void bindPlayer(MediaPlayer next){
    next.setOnSeekCompleteListener(mp->{if(mp==player){seeking=false;publish();}});
    // Returning true marks the error handled, so MediaPlayer does not also report completion.
    next.setOnErrorListener((mp,what,extra)->{failedPlayer(mp);return true;});
    next.setOnCompletionListener(mp->{
      if(mp!=player)return;
      if(linkedIndex>=0&&staged!=null){
        // The chained player is already playing, so it is adopted in place, paused if the user had
        // paused, and the track after it is staged.
        player=staged;staged=null;index=linkedIndex;linkedIndex=-1;position=0;seeking=false;mp.release();
        try{if(!playing)player.pause();duration=Math.max(0,player.getDuration());publish();
          if(active==this)prepareFollowing(player);
        }catch(RuntimeException e){finish(false,true);}
      } else if(playing)skip(1,true);
    });
  }

  private void prepareFollowing(MediaPlayer current){
    if(current!=player||active!=this||staged!=null)return;
    // A negative target means nothing follows, so no player is staged.
    int next=QueueOrder.target(index,queue.uris.size(),1,true,queue.mode,ThreadLocalRandom.current());
    if(next<0)return;
    try{
      MediaPlayer prepared=new MediaPlayer();staged=prepared;
      prepared.setWakeMode(this,PowerManager.PARTIAL_WAKE_LOCK);prepared.setAudioAttributes(attributes);bindPlayer(prepared);
      prepared.setOnPreparedListener(mp->{
        if(current!=player||mp!=staged)return;
        try{current.setNextMediaPlayer(mp);linkedIndex=next;mp.setOnPreparedListener(null);}
        catch(RuntimeException e){discardFollowing();}
      });
      openDocument(prepared,queue.uris.get(next));
    }catch(RuntimeException e){discardFollowing();}
  }

  private void discardFollowing(){
    // The link is removed before the staged player is released, so the current player no longer
    // points to it.
    MediaPlayer old=staged;staged=null;
    if(linkedIndex>=0&&player!=null)try{player.setNextMediaPlayer(null);}catch(RuntimeException ignored){}
    linkedIndex=-1;if(old!=null)old.release();
  }

  private void skip(int direction,boolean completed){
    if(active!=this)return;
    int next=QueueOrder.target(index,queue.uris.size(),direction,completed,queue.mode,ThreadLocalRandom.current());
    // At the end of the queue a natural completion finishes as ended, while a manual skip does
    // nothing.
    if(next<0) {if(completed)finish(true,false);return;}
    load(next,0);
  }

  private void seek(long ms){
    if(active!=this)return;
    // The target is clamped into the track: with duration 180000, 200000 becomes 179999, and -5
    // becomes 0. Before preparation it is only stored, and onPrepared applies it.
    position=Math.max(0,duration>0?Math.min(duration-1,ms):ms);
    if(ready){
      try{seeking=true;player.seekTo(position,MediaPlayer.SEEK_CLOSEST);}
      catch(RuntimeException e){finish(false,true);}
    }
  }

  private boolean requestFocus(){
    if(focus!=null)return true;
    final int token=++focusToken;
    AudioManager.OnAudioFocusChangeListener listener=new AudioManager.OnAudioFocusChangeListener(){
      @Override public void onAudioFocusChange(int change){
        if(active!=AudioService.this||focus==null||token!=focusToken)return;
        // Focus regained resumes only after a transient pause; permanent loss pauses and abandons
        // focus; other losses, ducking included, pause while keeping focus.
        if(change==AudioManager.AUDIOFOCUS_GAIN){if(resumeAfterFocus)play();}
        else if(change==AudioManager.AUDIOFOCUS_LOSS)pause(false);
        else if(change<0&&playing)pause(true);
      }
    };
    focus=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attributes)
        .setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(listener,handler).build();
    if(manager.requestAudioFocus(focus)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED)return true;
    focus=null;return false;
  }

  private void abandonFocus(){
    resumeAfterFocus=false;
    if(focus!=null){manager.abandonAudioFocusRequest(focus);focus=null;}
  }

  private void play(){
    if(active!=this)return;
    handler.removeCallbacks(timeout);resumeAfterFocus=false;playing=true;
    try{
      // Before preparation only playing is set; denied focus turns the request into a pause.
      if(ready){if(!requestFocus()){pause(false);return;}if(!player.isPlaying())player.start();}
      publish();
    }catch(RuntimeException e){finish(false,true);}
  }

  private void pause(boolean transientLoss){
    if(active!=this)return;
    // resumeAfterFocus is set only when a transient loss interrupts playback.
    resumeAfterFocus=transientLoss&&playing;playing=false;
    if(ready)try{if(player.isPlaying())player.pause();}
      catch(RuntimeException e){finish(false,true);return;}
    // A transient loss keeps the focus request so the gain callback can still arrive.
    if(!transientLoss)abandonFocus();
    handler.removeCallbacks(timeout);handler.postDelayed(timeout,600000);publish();
  }

  private State snapshot(){
    // While seeking, the target position stands in for the player's position.
    if(ready&&!seeking)try{position=Math.max(0,player.getCurrentPosition());}catch(RuntimeException ignored){}
    return new State(index,position,playing,false,false);
  }

  private PendingIntent command(String action){
    // The PendingIntents share request code 0 but differ in action, so each button keeps its own
    // intent.
    return PendingIntent.getService(this,0,new Intent(this,AudioService.class).setAction(action),
        PendingIntent.FLAG_IMMUTABLE);
  }

  private Notification notification(String title){
    Notification.MediaStyle style=new Notification.MediaStyle()
        .setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0,1,2);
    return new Notification.Builder(this,CHANNEL).setStyle(style).setContentTitle(title).setContentText("calrelio")
        .setSmallIcon(android.R.drawable.ic_media_play).setContentIntent(open).setOnlyAlertOnce(true)
        .setOngoing(playing).setShowWhen(false).setDeleteIntent(command("stop")).setCategory(Notification.CATEGORY_TRANSPORT)
        .addAction(android.R.drawable.ic_media_previous,"이전 곡",command("previous"))
        .addAction(playing?android.R.drawable.ic_media_pause:android.R.drawable.ic_media_play,
            playing?"일시정지":"재생",command(playing?"pause":"play"))
        .addAction(android.R.drawable.ic_media_next,"다음 곡",command("next")).build();
  }

  private void publish(){
    if(active!=this)return;
    String title=queue.titles.get(index);
    if(title==null||title.trim().isEmpty())title="calrelio";
    // Playing before preparation is reported as buffering, with speed 0 until ready.
    int status=playing?(ready?PlaybackState.STATE_PLAYING:PlaybackState.STATE_BUFFERING):PlaybackState.STATE_PAUSED;
    long actions=PlaybackState.ACTION_PLAY|PlaybackState.ACTION_PAUSE|PlaybackState.ACTION_PLAY_PAUSE
        |PlaybackState.ACTION_SKIP_TO_NEXT|PlaybackState.ACTION_SKIP_TO_PREVIOUS|PlaybackState.ACTION_STOP;
    if(ready)actions|=PlaybackState.ACTION_SEEK_TO;
    State current=snapshot();
    session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE,title)
        .putString(MediaMetadata.METADATA_KEY_ARTIST,"calrelio").putLong(MediaMetadata.METADATA_KEY_DURATION,duration).build());
    session.setPlaybackState(new PlaybackState.Builder().setActions(actions)
        .setState(status,current.positionMs,playing&&ready?1f:0f).build());
    try{
      Notification note=notification(title);
      // The first publish moves the service into the foreground, and later ones update the same
      // notification.
      if(!foreground){startForeground(NOTIFICATION,note);foreground=true;}
      else getSystemService(NotificationManager.class).notify(NOTIFICATION,note);
    }catch(RuntimeException e){finish(false,true);return;}
    if(listener!=null)listener.onState(current);
  }

  private void releasePreparation(){
    handler.removeCallbacks(loadingTimeout);
    if(preparing.isHeld())preparing.release();
  }
  private void releasePlayer(){
    // The staged player is dropped first so the link to it is removed before the current player is
    // released.
    discardFollowing();
    ready=false;seeking=false;releasePreparation();
    if(player==null)return;
    MediaPlayer old=player;player=null;old.release();
  }
  private void finish(boolean ended,boolean error){
    if(active!=this)return;
    // An ended track reports its full duration as position; terminal is stored before shutdown
    // clears active.
    State state=new State(index,ended?duration:snapshot().positionMs,false,ended,error);
    terminal=state;shutdown();if(listener!=null)listener.onState(state);
  }
  private void shutdown(){
    active=null;handler.removeCallbacks(timeout);releasePlayer();abandonFocus();session.setActive(false);queue=null;
    if(foreground){stopForeground(STOP_FOREGROUND_REMOVE);foreground=false;}stopSelf();
  }
  /**
   * Removing the task stops playback.
   */
  @Override public void onTaskRemoved(Intent intent){stop(this);}
  /**
   * Destroyed while still active, as when shutdown never ran, the service records an error state
   * for callers.
   */
  @Override public void onDestroy(){if(active==this){terminal=new State(index,snapshot().positionMs,false,false,true);active=null;}handler.removeCallbacks(timeout);releasePlayer();abandonFocus();session.release();unregisterReceiver(noisy);super.onDestroy();}

  private static final class Queue {
    final List<Uri> uris;
    final List<String> titles;
    final String mode;
    final State initial;
    Queue(List<Uri> uris,List<String> titles,int index,long ms,String mode){
      this.uris=new ArrayList<>(uris);this.titles=new ArrayList<>(titles);this.mode=mode;
      // The queue copies both lists and starts as playing, with a negative position raised to 0.
      initial=new State(index,Math.max(0,ms),true,false,false);
    }
  }
}
