/*
 * Adapts Android's MediaPlayer to the MediaEngine interface: prepare creates and configures a
 * player from dataSource and dataSourceArgs and starts async preparation, and the control methods
 * forward to it. Each MediaPlayer callback is reposted onto PlayerController's main handler. At
 * run time it is delivered to whatever PlayerManager reports as the current player, so listeners
 * run on that handler's thread and are skipped if no player is current. Playback starts by itself
 * as soon as preparation completes. prepare must run before start, pause, setSurface or setVolume,
 * because these use player without a null check.
 */
package unnamed;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Surface;

import java.lang.reflect.Method;
import java.util.Map;

public class MediaPlayerWrapper extends MediaEngine implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {
  public MediaPlayer player;

  /**
   * Requires a prior prepare(), since player is only created there.
   */
  @Override
  public void start() {
    player.start();
  }

  @Override
  public void prepare() {
    try {
      player = new MediaPlayer();

      player.setAudioStreamType(AudioManager.STREAM_MUSIC);

      // When present, dataSourceArgs index 1 is cast to Boolean to set looping, and index 2 is
      // passed as the headers map. A wrong type at either index throws into the catch below.
      if (dataSourceArgs.length > 1) {
        player.setLooping((Boolean) dataSourceArgs[1]);
      }

      player.setOnPreparedListener(this);
      player.setOnCompletionListener(this);
      player.setOnBufferingUpdateListener(this);
      player.setScreenOnWhilePlaying(true);
      player.setOnSeekCompleteListener(this);
      player.setOnErrorListener(this);
      player.setOnInfoListener(this);

      player.setOnVideoSizeChangedListener(this);

      // setDataSource(String, Map) with request headers, called reflectively
      Method method = MediaPlayer.class.getDeclaredMethod("setDataSource", String.class, Map.class);

      if (dataSourceArgs.length > 2) {
        method.invoke(player, dataSource.toString(), dataSourceArgs[2]);
      } else {
        method.invoke(player, dataSource.toString(), null);
      }

      // Preparation finishes asynchronously and is reported through onPrepared or onError.
      player.prepareAsync();

    } catch (Exception e) {
      // Any failure while creating or configuring the player, or while finding or invoking the
      // reflective method, is reported through onError as MEDIA_ERROR_UNKNOWN. The current player
      // therefore hears of it the same way as a playback error.
      e.printStackTrace();
      onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNKNOWN);
    }
  }

  @Override
  public void pause() {
    player.pause();
  }

  @Override
  public void seekTo(long time) {
    // Milliseconds are narrowed to int; an IllegalStateException from a player in the wrong state
    // is only logged.
    try {
      player.seekTo((int) time);
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void release() {
    if (player != null) {
      player.release();
    }
  }

  @Override
  public long getCurrentPosition() {
    // Returns 0 until prepare has created a player; getDuration below behaves the same.
    if (player != null) {
      return (long) player.getCurrentPosition();
    }
    return 0;
  }

  @Override
  public long getDuration() {
    if (player != null) {
      return (long) player.getDuration();
    }
    return 0;
  }

  @Override
  public void setSurface(Surface surface) {
    player.setSurface(surface);
  }

  @Override
  public void setVolume(float leftVolume, float rightVolume) {
    player.setVolume(leftVolume, rightVolume);
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    // Playback starts here without waiting for the current player. The current player's onPrepared
    // is posted from here only when the data source text contains mp3 or wav; other sources reach
    // it only through the rendering-start info in onInfo.
    mediaPlayer.start();

    if (dataSource.toString().toLowerCase().contains("mp3") || dataSource.toString().toLowerCase().contains("wav")) {
      PlayerController.getInstance().mainHandler.post(new Runnable() {
        @Override
        public void run() {
          if (PlayerManager.getCurrentPlayer() != null) {
            PlayerManager.getCurrentPlayer().onPrepared();
          }
        }
      });
    }
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    PlayerController.getInstance().mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (PlayerManager.getCurrentPlayer() != null) {
          PlayerManager.getCurrentPlayer().onCompletion();
        }
      }
    });
  }

  @Override
  public void onBufferingUpdate(MediaPlayer mediaPlayer, final int i) {
    // i is MediaPlayer's buffering percentage, forwarded unchanged as the buffer progress.
    PlayerController.getInstance().mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (PlayerManager.getCurrentPlayer() != null) {
          PlayerManager.getCurrentPlayer().setBufferProgress(i);
        }
      }
    });
  }

  @Override
  public void onSeekComplete(MediaPlayer mediaPlayer) {
    PlayerController.getInstance().mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (PlayerManager.getCurrentPlayer() != null) {
          PlayerManager.getCurrentPlayer().onSeekComplete();
        }
      }
    });
  }

  @Override
  public boolean onError(MediaPlayer mediaPlayer, final int i, final int i2) {
    PlayerController.getInstance().mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (PlayerManager.getCurrentPlayer() != null) {
          PlayerManager.getCurrentPlayer().onError(i, i2);
        }
      }
    });
    // Returning true tells MediaPlayer the error was handled, so it does not go on to call
    // onCompletion.
    return true;
  }

  @Override
  public boolean onInfo(MediaPlayer mediaPlayer, final int i, final int i2) {
    PlayerController.getInstance().mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (PlayerManager.getCurrentPlayer() != null) {
          // MEDIA_INFO_VIDEO_RENDERING_START triggers onPrepared only for
          // states 1 or 2 and is otherwise swallowed, never reaching onInfo.
          if (i == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            if (PlayerManager.getCurrentPlayer().state == 1 || PlayerManager.getCurrentPlayer().state == 2) {
              PlayerManager.getCurrentPlayer().onPrepared();
              return;
            }
            return;
          }
          PlayerManager.getCurrentPlayer().onInfo(i, i2);
        }
      }
    });
    // Returns false, so MediaPlayer treats the info as unhandled; forwarding to the current player
    // happens asynchronously regardless.
    return false;
  }

  @Override
  public void onVideoSizeChanged(MediaPlayer mediaPlayer, int i, int i2) {
    // The size is stored on PlayerController synchronously on the callback thread, before the
    // post, so the current player reads the new width and height when its onVideoSizeChanged runs.
    PlayerController.getInstance().currentVideoWidth = i;
    PlayerController.getInstance().currentVideoHeight = i2;
    PlayerController.getInstance().mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (PlayerManager.getCurrentPlayer() != null) {
          PlayerManager.getCurrentPlayer().onVideoSizeChanged();
        }
      }
    });
  }
}
