/*
 * Hands a trusted web page's audio playback over to AudioService while the app is away, then back
 * again. attach opens a message channel to the page, and the page posts JSON snapshots through it.
 * The newest snapshot that is both playing and enabled is kept with its arrival time. register
 * maps each picked file to a random token the page can refer to. pause turns a fresh snapshot into
 * a queue of registered files, starts the service and tells the page to yield. resume takes the
 * service's last State and passes it to the page to restore.
 */
package com.calrelio.mobile;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AudioHandoff {
  /**
   * Tokens handed to the page, mapped to the picked content URIs; entries are only cleared by
   * dispose.
   */
  private final Map<String, Uri> files = new HashMap<>();
  private WebMessagePort channel;
  private String origin;
  /**
   * True between pause and resume; while set, playlist and video messages are dropped.
   */
  private boolean away;
  /**
   * Page track ids of the queue handed to the service; non-null means a handoff is outstanding,
   * and the service's index is looked up in it.
   */
  private List<String> active;
  private JSONObject latest;
  private long received;

  /**
   * Closing and nulling the channel lets a later attach open a new one, because attach returns
   * while a channel exists.
   */
  void reset(){latest=null;if(channel!=null){channel.close();channel=null;}}

  void attach(WebView web,Consumer<Boolean> videoWindow,VimeoSession vimeo,VimeoCheck verification){
    String url=web.getUrl();
    if(channel!=null||!Links.trusted(url))return;
    // The origin is fixed here, and sameSite later compares every message against the WebView's
    // current host.
    origin="https://"+Uri.parse(url).getHost();
    WebMessagePort[] pair=web.createWebMessageChannel();
    channel=pair[0];
    channel.setWebMessageCallback(new WebMessagePort.WebMessageCallback(){
      @Override public void onMessage(WebMessagePort port,WebMessage message){
        // Drops messages from a replaced port or arriving after the WebView moved to another host.
        if(port!=channel||!sameSite(web))return;
        String raw=message.getData();
        if("sl-vimeo-closed".equals(raw)){verification.reset();return;}
        if(vimeo.handle(raw)||away)return;
        if("sl-video-open".equals(raw)||"sl-video-close".equals(raw)){videoWindow.accept("sl-video-open".equals(raw));return;}
        // Any other message clears the snapshot first, so invalid, oversized or non-playing data
        // leaves no stale snapshot behind.
        latest=null;
        if(raw==null||raw.isEmpty()||raw.length()>131072)return;
        try{
          JSONObject next=new JSONObject(raw);
          if(next.optBoolean("playing")&&next.optBoolean("enabled")){latest=next;received=SystemClock.elapsedRealtime();}
        }catch(JSONException ignored){}
      }
    });
    // The second port of the pair is transferred to the page, addressed only to the recorded
    // origin.
    web.postWebMessage(new WebMessage("sl-playlist-port-v1",new WebMessagePort[]{pair[1]}),Uri.parse(origin));
  }

  private boolean sameSite(WebView web){
    return Links.trusted(web.getUrl())&&origin!=null&&origin.equals("https://"+Uri.parse(web.getUrl()).getHost());
  }

  void register(WebView web,Uri[] picked,Runnable deliver){
    // deliver still runs when nothing is registered, so the caller's delivery is never held back.
    if(picked==null||channel==null||!sameSite(web)){deliver.run();return;}
    JSONArray refs=new JSONArray();
    for(Uri uri:picked){
      String token=UUID.randomUUID().toString();
      files.put(token,uri);
      refs.put(token);
    }
    // deliver runs in the evaluation callback, after the page has been given the tokens.
    web.evaluateJavascript("window.slAudio?.importing("+refs+")",value->deliver.run());
  }

  void pause(WebView web){
    away=true;
    JSONObject view=latest;
    latest=null;
    // The snapshot is consumed even when no handoff happens, and an outstanding handoff blocks a
    // second one.
    if(view==null||!sameSite(web)||active!=null)return;
    // Only a recent page snapshot is handed over to the background service.
    long elapsed=SystemClock.elapsedRealtime()-received;
    // Only snapshots at most 2500 ms old are used; a negative gap is rejected as well.
    if(elapsed<0||elapsed>2500)return;
    try{
      JSONArray tracks=view.getJSONArray("tracks");
      int selected=view.getInt("selected"),count=tracks.length();
      if(selected<0||selected>=count||count>1000)return;
      String repeat=view.optString("repeat","all");
      int first=selected,last=selected;
      // Unless repeating one track, the queue grows to the unbroken run of registered tokens
      // around the selection. Example: five tracks, tokens of 1 to 3 registered, selected 2 gives
      // first 1 and last 3. Since first is above 0, repeat becomes sequential.
      if(!"one".equals(repeat)){
        while(first>0&&files.containsKey(tracks.getJSONObject(first-1).optString("token")))first--;
        while(last+1<count&&files.containsKey(tracks.getJSONObject(last+1).optString("token")))last++;
        if(first>0||last+1<count)repeat="sequential";
      }
      List<Uri> uris=new ArrayList<>();
      List<String> names=new ArrayList<>();
      List<String> ids=new ArrayList<>();
      for(int i=first;i<=last;i++){
        JSONObject entry=tracks.getJSONObject(i);
        Uri uri=files.get(entry.optString("token"));
        // Neighbours were only included when registered, so only the selected entry can miss here,
        // which cancels the handoff.
        if(uri==null)return;
        uris.add(uri);
        String title=entry.optString("title","calrelio");
        names.add(title.substring(0,Math.min(120,title.length())));
        ids.add(entry.getString("id"));
      }
      // The position is advanced by the snapshot's age; a snapshot at 60000 ms received 800 ms ago
      // starts at 60800 ms.
      long ms=view.getLong("position")+elapsed;
      // The service index is relative to the sublist, so selected 2 with first 1 becomes index 1.
      if(!AudioService.start(web.getContext().getApplicationContext(),uris,names,selected-first,ms,repeat))return;
      active=ids;
      web.evaluateJavascript("window.slAudio?.yieldPlayer()",null);
    }catch(JSONException ignored){}
  }

  void resume(WebView web){
    away=false;
    if(active==null)return;
    // take also stops the service, so playback returns to the page even when nothing can be
    // restored.
    AudioService.State state=AudioService.take(web.getContext().getApplicationContext());
    List<String> ids=active;
    active=null;
    if(state==null||state.index<0||state.index>=ids.size()||!sameSite(web))return;
    // quote turns the id into a JavaScript string literal before it is placed in the script.
    String id=JSONObject.quote(ids.get(state.index));
    web.evaluateJavascript("window.slAudio?.restore("+id+","+state.positionMs+","+state.playing+","+state.ended+","+state.error+")",null);
  }

  void dispose(Context context){
    // A service is stopped only when a handoff is outstanding; tokens are then forgotten and the
    // channel closed.
    if(active!=null)AudioService.stop(context);
    active=null;
    files.clear();
    reset();
  }
}
