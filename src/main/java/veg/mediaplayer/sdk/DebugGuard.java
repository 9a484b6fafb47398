package veg.mediaplayer.sdk;

/*
this class separately divided on Java and native part. Separate development for Java and native part on different flags.
Avoid to much complicated flags. flag used in the code. if different part or this code in runtime conditionaly used.
*/

public class DebugGuard
{

  // Native part
  protected static final boolean SHARED_FFMPEG = true; //dynamic linking (.so)
  protected static final boolean LIBYUV_ENABLED = true;
  protected static final boolean LIBRTSP_ENABLED = true;
  /**
   * Both branches of the condition give false, so SDL support stays off in debug and release
   * builds alike.
   */
  protected static final boolean SDL_SUPPORT = (BuildConfig.DEBUG ? false:false);  //debug enabled but no supported required SDL2 library build
  protected static final boolean ONLY_ARMEABI              = false;
  /**
   * Like SDL_SUPPORT, this is false whatever BuildConfig.DEBUG is.
   */
  protected static final boolean EXTERNAL_LOAD_LIBRARY     = (BuildConfig.DEBUG ?  false:false);
  protected static final boolean X64_LOAD_LIBRARY     = true;

  // Java part
  public static boolean LOG;

}
