// Stand-in for the video player SDK's settings object (the player itself is MediaPlayer): the
// stream URL, connection, decoding, aspect-ratio and recording settings the app hands the player.
package veg.mediaplayer.sdk;

/**
 * A plain holder in which each setter only stores its argument, with no range or consistency
 * checks, except that the URL and record-path setters turn null into an empty string.
 */
public class MediaPlayerConfig {
    private String connectionUrl = "";
    private int connectionNetworkProtocol = -1;
    private int connectionDetectionTime = 5000;
    private int connectionBufferingTime = 1000;
    private int decodingType = 1;
    private int rendererType = 1;
    private int synchroEnable = 1;
    private int synchroNeedDropVideoFrames = 1;
    private int enableColorVideo = 1;
    private int enableAspectRatio = 1;
    private int enableAudio = 1;
    private int dataReceiveTimeout = 10000;
    private int numberOfCPUCores = 0;
    private int extraDataOnStart = 0;
    private int extraDataFilter = 0;
    private int decoderLatency = 0;
    private String recordPath = "";
    private int recordFlags = 0;
    private int recordSplitTime = 0;
    private int recordSplitSize = 0;
    private MediaPlayer.PlayerModes mode;
    private int aspectRatioMode = 1;
    private int aspectRatioZoomModePercent = 100;
    private int aspectRatioMoveModeX = 50;
    private int aspectRatioMoveModeY = 50;

    public String getConnectionUrl() { return connectionUrl; }
    public void setConnectionUrl(String connectionUrl) { this.connectionUrl = connectionUrl == null ? "" : connectionUrl; }

    public void setConnectionNetworkProtocol(int value) { connectionNetworkProtocol = value; }

    public int getConnectionDetectionTime() { return connectionDetectionTime; }
    public void setConnectionDetectionTime(int value) { connectionDetectionTime = value; }

    public void setConnectionBufferingTime(int value) { connectionBufferingTime = value; }

    public void setDecodingType(int value) { decodingType = value; }

    public void setRendererType(int value) { rendererType = value; }

    public void setSynchroEnable(int value) { synchroEnable = value; }

    public void setSynchroNeedDropVideoFrames(int value) { synchroNeedDropVideoFrames = value; }

    public void setEnableColorVideo(int value) { enableColorVideo = value; }

    public void setEnableAspectRatio(int value) { enableAspectRatio = value; }

    public int getEnableAudio() { return enableAudio; }
    public void setEnableAudio(int value) { enableAudio = value; }

    public int getDataReceiveTimeout() { return dataReceiveTimeout; }
    public void setDataReceiveTimeout(int value) { dataReceiveTimeout = value; }

    public void setNumberOfCPUCores(int value) { numberOfCPUCores = value; }

    public void setExtraDataOnStart(int value) { extraDataOnStart = value; }

    public void setExtraDataFilter(int value) { extraDataFilter = value; }

    public void setDecoderLatency(int value) { decoderLatency = value; }

    public String getRecordPath() { return recordPath; }
    public void setRecordPath(String value) { recordPath = value == null ? "" : value; }

    public int getRecordFlags() { return recordFlags; }
    public void setRecordFlags(int value) { recordFlags = value; }

    public int getRecordSplitTime() { return recordSplitTime; }
    public void setRecordSplitTime(int value) { recordSplitTime = value; }

    public int getRecordSplitSize() { return recordSplitSize; }
    public void setRecordSplitSize(int value) { recordSplitSize = value; }

    public void setMode(MediaPlayer.PlayerModes value) { mode = value; }

    public int getAspectRatioMode() { return aspectRatioMode; }
    public void setAspectRatioMode(int value) { aspectRatioMode = value; }

    public int getAspectRatioZoomModePercent() { return aspectRatioZoomModePercent; }
    public void setAspectRatioZoomModePercent(int value) { aspectRatioZoomModePercent = value; }

    public void setAspectRatioMoveModeX(int value) { aspectRatioMoveModeX = value; }

    public void setAspectRatioMoveModeY(int value) { aspectRatioMoveModeY = value; }
}
