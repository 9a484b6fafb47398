/*
 * Adjusts a media player's playback rate to keep its latency in check, running as a Runnable that
 * polls the player every 100 ms while it is opened, opening, started or paused. In latency mode it
 * averages the buffered video frame count and moves the rate between normal, over, super and down
 * speeds using hysteresis thresholds. In external-clock mode it compares the render position with
 * a timestamp set from another thread. The sync mode and external timestamp are volatile because
 * other threads may write them while run loops.
 */
package veg.mediaplayer.sdk;

import android.util.Log;

public class LatencyControl implements Runnable
{

  private final static String TAG = "LatecnyControl";

  /**
   * Each threshold table is indexed by the control case 1 to 3 in ItitControlCase.
   */
  private static int[] C_mUpperMaxFrames1    =   {100  , 60, 40, 20};  //case one check
  private static int[] C_mUpperMaxFrames     =   { 60 , 30, 20, 5};    // case two for general use - parameters to be tuned
  private static int[] C_mUpperNormalFrames  = 	 { 50 , 20, 10, 1};  //for case two
  private static int[] C_mLowerMinFrames  		 = 	 {	30 , 10, 4, 0};  //for case three
  private static int[] C_mLowerNormalFrames  	 = 	 { 40 , 30, 10, 1};  //for case one, normal use

  private MediaPlayer mPlayer = null;
  private int mMeasurementInterval = 100;

  private int mSpeed = 1000;
  private int mSpeedNormal = 1000;
  private int mSpeedLast = 0;
  private int mSpeedOver = 1050;
  private int mSpeedOver1 = 1500;  // used when buffered frames reach mUpperMaxFrames1
  private int mSpeedDown  = 950;

  private int mUpperMaxFrames1    =   100;
  private int mUpperMaxFrames     =   60;
  private int mUpperNormalFrames  =   50;
  private int mLowerMinFrames  		=   30;
  private int mLowerNormalFrames  =   40;

  private int mVideoFrames = 0;
  private int CASE = 2;
  private int debug_log = 0;

  /**
   * Volatile because SetSyncMode and SetExternalClock are called from threads other than the
   * polling one.
   */
  private volatile int sync_mode = SYNC_MODE_LATENCY_CONTROL;
  private volatile long external_pts = 0;


  LatencyControl(MediaPlayer Player)
  {
    mPlayer = Player;
    // Case 2 gives thresholds 40, 20, 10, 4 and 10 frames.
    ItitControlCase(2);
  }

  LatencyControl(MediaPlayer Player,int c)
  {
    mPlayer = Player;
    ItitControlCase(c);
  }

  LatencyControl(MediaPlayer Player,int UpperSpeed,int SuperSpeed,int LowerSpeed,
                 int UpperMaxFrames1, int UpperMaxFrames, int UpperNormalFrames, int LowerMinFrames, int LowerNormalFrames  )
  {
    if (DebugGuard.LOG) Log.e(TAG, "LControl mSpeedOver:"+UpperSpeed+" mSpeedOver1:"+SuperSpeed+" mSpeedDown:"+LowerSpeed+
					 " mUpperMaxFrames1:"+UpperMaxFrames1+" mUpperMaxFrames:"+UpperMaxFrames+" mUpperNormalFrames:"+UpperNormalFrames+
					 " mLowerMinFrames:"+LowerMinFrames+" mLowerNormalFrames:"+LowerNormalFrames );
    mPlayer = Player;

    // Starts at the normal rate of 1000.
    mSpeed = mSpeedNormal;

    mSpeedOver = UpperSpeed;
    mSpeedOver1 = SuperSpeed;
    mSpeedDown = LowerSpeed;

    mUpperMaxFrames1    =  UpperMaxFrames1;  //case one check
    mUpperMaxFrames     =  UpperMaxFrames;
    mUpperNormalFrames  =  UpperNormalFrames;
    mLowerMinFrames      =     LowerMinFrames;
    mLowerNormalFrames  =  LowerNormalFrames;
  }

  private void ControlByNumberVideoFrames(MediaPlayer.BuffersState bufferState)
  {
    if (bufferState == null) return;
    if (mUpperMaxFrames <= 0) return;
    if (mUpperNormalFrames <=0 ) return;

    // Counts frames queued before the decoder plus frames waiting between decoder and renderer.
    int v_frames = bufferState.getBufferFramesSourceAndVideoDecoder() + bufferState.getBufferFramesBetweenVideoDecoderAndVideoRenderer();

    // A running average with integer division; for example, 30 averaged with 14 gives 22. A zero
    // average makes the next sample start the average afresh.
    if (mVideoFrames == 0)
      mVideoFrames = v_frames; //ini
    else
      mVideoFrames = (mVideoFrames + v_frames)/2;

    if (mVideoFrames == 0) return;

    // Checked first, so the super speed wins over any current rate once the average reaches
    // mUpperMaxFrames1.
    if  ((mVideoFrames >= mUpperMaxFrames1) && (mSpeedOver1 != mSpeed)) // exit pts too big
    {
      mSpeed = mSpeedOver1;
    }
    else if ((mVideoFrames >= mUpperMaxFrames) && (mSpeedNormal == mSpeed)) // entering pts too big
    {
      mSpeed = mSpeedOver;
    }
    else if ((mVideoFrames <= mUpperNormalFrames) && ((mSpeedOver == mSpeed) || (mSpeedOver1 == mSpeed)))
    {	  //return to mSpeedNormal from too big
      mSpeed = mSpeedNormal;
    }
    else if ((mVideoFrames <= mLowerMinFrames) && (mSpeedNormal == mSpeed))             // pts  too small
    {
      mSpeed = mSpeedDown;
    }
    else if ((mVideoFrames >= mLowerNormalFrames) && (mSpeedDown == mSpeed))
    {	  //	return to normal from too small
      mSpeed = mSpeedNormal;
    }
    else return;
    mPlayer.setFFRate(mSpeed);
  }

  private void ControlByExternalClock(long local_pts, long ex_pts)
  {
    final long PTS_NORMAL_RANGE    = 100;
    final long PTS_SPEED_DOWN      = 500;

    long diff_pts = (local_pts - ex_pts);
    long pdiff = Math.abs(diff_pts);

    {

      // For example, local 2000 and external 1300 differ by 700, so the local side is ahead and
      // the rate drops to 950. A local value behind by more than 500 raises it to 1050.
      if (pdiff > PTS_SPEED_DOWN)
      {
        if (local_pts > ex_pts)
          mSpeed = mSpeedDown;
        else
          mSpeed = mSpeedOver;
        // mSpeedLast keeps setFFRate from being called again with the rate already set.
        if (mSpeedLast == mSpeed) return;
      }
      else if (pdiff < PTS_NORMAL_RANGE)
      {
        mSpeed = mSpeedNormal;
        if (mSpeedLast == mSpeed) return;
      }
      else return;   // not yet in the range

      mPlayer.setFFRate(mSpeed);
      mSpeedLast  = mSpeed;

    }
  }

  private void ItitControlCase(int c)
  {
    // Values outside 1 to 3 leave the current thresholds untouched.
    if (c <= 0 || c > 3) return;
    mUpperMaxFrames1    =  C_mUpperMaxFrames1[c];  //case one check
    mUpperMaxFrames     =  C_mUpperMaxFrames[c];
    mUpperNormalFrames  =  C_mUpperNormalFrames[c];
    mLowerMinFrames      =    C_mLowerMinFrames[c];
    mLowerNormalFrames  = C_mLowerNormalFrames[c];
  }

  public void SetExternalClock(long pts)
  {
    external_pts = pts;
  }

  public static int  SYNC_MODE_LATENCY_CONTROL = 1;
  public static int  SYNC_MODE_EXTERNAL_CLOCK  = 2;


  public void SetSyncMode(int mode)
  {
    sync_mode = mode;
  }


  @Override
  public void run()
  {

    // The loop ends only when the player leaves these four states, so stopping the player is what
    // ends the thread.
    for (; mPlayer.getState() == MediaPlayer.PlayerState.Opened ||
              mPlayer.getState() == MediaPlayer.PlayerState.Opening ||
              mPlayer.getState() == MediaPlayer.PlayerState.Started ||
              mPlayer.getState() == MediaPlayer.PlayerState.Paused; )   // loop until the player is stopped
    {

      if (sync_mode == SYNC_MODE_LATENCY_CONTROL) {
        MediaPlayer.BuffersState bufstate = mPlayer.getInternalBuffersState();
        if (bufstate != null) {

          ControlByNumberVideoFrames(bufstate);

        }
        ;
      } else if (sync_mode == SYNC_MODE_EXTERNAL_CLOCK) {
        long local_pts = mPlayer.getRenderPosition();
        // A zero on either side means no timestamp yet, so no adjustment is made.
        if (local_pts != 0 && external_pts != 0)
          ControlByExternalClock(local_pts, external_pts);

      }
      try {
        Thread.sleep(mMeasurementInterval);  //ms
      } catch (InterruptedException e) {
        e.printStackTrace();
      };
    }
  }

};  //LatencyControl
