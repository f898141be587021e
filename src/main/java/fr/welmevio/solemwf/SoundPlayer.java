/*
 * Plays short feedback sounds: three raw clips are loaded into a one-stream SoundPool about 100 ms
 * after construction on a Timer thread, then played by playSound and playTrace. Until that timer
 * fires, the clip ids remain 0. playTone creates a fresh ToneGenerator per call and stops and
 * releases it on another Timer once the duration has elapsed.
 */
package fr.welmevio.solemwf;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;

import java.util.Timer;
import java.util.TimerTask;

public class SoundPlayer{

  private int mRightSound;
  private int mWrongSound;
  private int mTraceSound;

  /**
   * Allows one stream at a time on the music audio stream.
   */
  private SoundPool mSndPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

  /**
   * Loading is deferred to a timer thread rather than done in the constructor; it uses
   * App.context() rather than the given context.
   */
  public SoundPlayer(Context c) {

    // Load sounds after a short delay
    new Timer().schedule(new TimerTask() {

      @Override
      public void run() {
        loadSounds();
      }

    }, 100);
  }

  
  /**
   * Each load returns the id later passed to play.
   */
  private void loadSounds() {
    mRightSound = mSndPool.load(App.context(), R.raw.ping, 1);
    mWrongSound = mSndPool.load(App.context(), R.raw.basso, 1);
    mTraceSound = mSndPool.load(App.context(), R.raw.modern, 1);
  }
  
  public void playSound(boolean right) {
    // Full left and right volume, priority 0, no looping (loop 0), normal rate 1.
    mSndPool.play(right ? mRightSound : mWrongSound, 1, 1, 0, 0, 1);
  }
  
  public void playTrace() {
    mSndPool.play(mTraceSound, 1, 1, 0, 0, 1);
  }
  
  /**
   * duration is in milliseconds; the same value also goes to the ToneGenerator constructor.
   */
  public void playTone(int tone, int duration) {
    final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, duration);
    tg.startTone(tone, duration);
    // Stopped and released once the tone has played
    new Timer().schedule(new TimerTask() {

      @Override
      public void run() {
        tg.stopTone();
        tg.release();
      }

    }, duration);
  }
  
}
