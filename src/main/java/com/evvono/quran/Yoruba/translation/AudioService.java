package com.evvono.quran.Yoruba.translation;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// CONTRACT STUB: owner replaces it with the real class and keeps every member below.
public class AudioService extends Service {
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    public int playerType;
    public volatile PlayerState state = PlayerState.Stopped;
    public int trackIndex = -1;

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<AudioService>(this); }

    public String getPlayAction() { return "com.evvono.quran.Yoruba.translation.audio.action.PLAY"; }
    public String getPauseAction() { return "com.evvono.quran.Yoruba.translation.audio.action.PAUSE"; }
    public String getStopAction() { return "com.evvono.quran.Yoruba.translation.audio.action.STOP"; }
    public String getNextAction() { return "com.evvono.quran.Yoruba.translation.audio.action.NEXT"; }
    public String getPreviousAction() { return "com.evvono.quran.Yoruba.translation.audio.action.PREVIOUS"; }
    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public AudioItem getCurrentItem() { return null; }
    public String getNowPlayingText() { return ""; }
    public int getPlayerType() { return playerType; }
    public PlayerState getState() { return state; }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public void setRepeatMode(Playlist.RepeatMode repeatMode) { }
    public void setAutoResume(boolean autoResume) { }
    public int getPosition() { return -1; }
    public int getDuration() { return 0; }
    public void seekTo(int position) { }
    public boolean isTrackLoaded() { return false; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isStreaming() { return false; }
    public boolean isLocal() { return false; }
}
