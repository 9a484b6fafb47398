/*
 * Streams microphone audio to a camera for push-to-talk on a worker HandlerThread, using one of
 * two protocols chosen by mode. For "AiCam_2", runSession records 44.1 kHz mono PCM, encodes it to
 * AAC-LC with MediaCodec, and writes ADTS-framed packets after an HTTP GET with Basic
 * authorization to transmit.cgi. For "AiCam", streamAudio records 16 kHz PCM, encodes it with the
 * iLBC Codec and sends it on a raw socket after a "16K"/"HI" exchange. start posts the session to
 * the worker, reset clears running so the send loop ends, and stop releases resources and quits
 * the worker; status reaches the caller's Handler as messages whose obj is "Update_Spreakinglabel"
 * or "Speaking_Fail".
 */
package com.teltario.aicam.aicam_android.support;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Base64;
import android.util.Log;

import com.valvibex.aicam.ilbccodec.Codec;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class PushtalkHelper {
    private Context context;
    private String mode;
    private Handler handler;
    private HandlerThread workerThread;
    private Handler workerHandler;
    /**
     * Written by reset on the caller's thread and read by the send loops on the worker, so
     * volatile makes a cleared flag visible to the loop at its next check.
     */
    private volatile Boolean running = false;
    private String host,username,password;
    private int port;
    /**
     * mSocket and dataOutputStream are static, so all instances share them and a newer session
     * replaces the socket an older one would close.
     */
    private static Socket mSocket;
    private AudioRecord mRecorder;
    private static DataOutputStream dataOutputStream;

    private BufferedReader mReader;
    /**
     * Minimum AudioRecord buffer for 44.1 kHz mono 16-bit PCM; runSession reads PCM in chunks of
     * this size, asks the encoder for inputs this large and gives the recorder ten times it, while
     * streamAudio shadows it with its own 4800.
     */
    private static int audioBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    private MediaCodec mEncoder;

    public PushtalkHelper(Context context, String mode, Handler handler, String host, int port, String username, String password){
        this.context = context;
        this.mode = mode;
        this.handler = handler;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;

        // The worker starts here and stop quits it, so an instance cannot run a second session
        // after stop, as posts to a quit Looper are dropped.
        workerThread = new HandlerThread("PushtalkHelper");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    private Runnable connectTask = new Runnable() {
        public void run() {
            try{
                switch (mode){
                    case "AiCam_2":
                        runSession(host, port, username, password);
                        break;
                    case "AiCam":
                        streamAudio(host, port, username, password);
                        break;
                }
            }catch(Exception ex){
                Log.e("AiCam_Debug", "["+this.getClass().getSimpleName()+"] "+ex.toString());
            }
        }
    };

    /**
     * stop runs first so recorder, encoder and socket are released before the UI hears of the
     * failure; errno is 1 for an I/O or encoder failure in runSession, 2 when the socket is not
     * connected or the reply lacks 200 OK, and 3 for connect-time host, timeout or I/O errors.
     */
    private void reportFailure(int errno){
        String tag = "["+PushtalkHelper.class.getSimpleName()+"] Pushtalk Speaking_Fail";
        stop();
        Message msg = Message.obtain();
        msg.what = 1005;
        msg.arg1 = 10057;
        msg.obj = "Speaking_Fail";
        Bundle data = new Bundle();
        data.putInt("errorType", errno);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    private void streamAudio(String ip, int port, String username, String password) {
        AudioRecord audioRecord = null;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 5120);

            InetAddress serverAddr = InetAddress.getByName(ip);
            mSocket = new Socket(serverAddr, port);
            mSocket.setKeepAlive(true);
            mSocket.setSoTimeout(5000);
            if(mSocket.isConnected()) {
                String tag = "["+this.getClass().getSimpleName()+"] socket connect";
            }
            DataOutputStream dos = new DataOutputStream(mSocket.getOutputStream());
            dos.writeBytes("16K");
            dos.flush();
            DataInputStream dis = new DataInputStream(mSocket.getInputStream());
            // The reply must equal exactly "HI"; anything else, an empty read included, takes the
            // failure branch.
            String rep = readResponse(dis);
            if (rep.equals("HI")) {
                running = true;

                Message msg = Message.obtain();
                msg.what = 1005;
                msg.arg1 = 10057;
                msg.obj = "Update_Spreakinglabel";
                handler.sendMessage(msg);

                try {
                    // 4800 bytes is 2400 16-bit samples, 150 ms of audio at 16 kHz per pass;
                    // encodeBuffer is sized the same.
                    int audioBufferSize = 4800;
                    byte[] audio = new byte[audioBufferSize];

                    byte[] encodeBuffer = new byte[audioBufferSize];

                    audioRecord.startRecording();
                    Codec codec = Codec.instance();

                    // Ends when reset clears running or when read, encode or write throws, which
                    // is logged; the finally block then closes the streams and socket and stops
                    // and releases the recorder either way.
                    while (running) {
                        int readAudioSize = audioRecord.read(audio, 0, audioBufferSize);
                        int encodeSize = codec.encode(audio, 0, readAudioSize, encodeBuffer);
                        dos.write(encodeBuffer, 0, encodeSize);
                        dos.flush();
                    }
                } catch (Exception e) {
                    Log.e("AiCam_Debug", "["+this.getClass().getSimpleName()+"] "+e.toString());
                } finally {
                    dos.close();
                    dis.close();
                    mSocket.close();
                    audioRecord.stop();
                    audioRecord.release();
                }
            } else {
                // A reply other than "HI" reports "Speaking_Fail" without the errorType Bundle
                // that reportFailure adds.
                audioRecord.release();
                dis.close();
                mSocket.close();

                Message msg = Message.obtain();
                msg.what = 1005;
                msg.arg1 = 10057;
                msg.obj = "Speaking_Fail";
                handler.sendMessage(msg);
            }

        } catch (Exception e) {
            // Earlier failures such as an unknown host or a refused connection land here; recorder
            // and shared socket are released if they were created.
            Log.e("AiCam_Debug", "["+PushtalkHelper.class.getSimpleName()+"] "+e.toString());
            if (audioRecord != null) {
                audioRecord.release();
            }
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            Message msg = Message.obtain();
            msg.what = 1005;
            msg.arg1 = 10057;
            msg.obj = "Speaking_Fail";
            handler.sendMessage(msg);
        }
    }

    /**
     * Builds the 7-byte ADTS header without CRC that lets a receiver frame raw AAC: profile field
     * 1 (AAC LC minus one), sampling index 4 to match the 44.1 kHz encoder, one channel, and a
     * 13-bit length of header plus payload. For dataLength 200, packetLen is 207, giving bytes FF
     * F1 50 40 19 FF FC; buffer-fullness bits are all ones and the last two bits mark one raw data
     * block.
     */
    private static byte[] buildAdtsHeader(int dataLength) {
        byte[] header = new byte[7];
        int packetLen = 7 + dataLength;
        int samplerate = 4; // sampling frequency index 4: 44100 Hz
        int channelcfg = 1;
        int profile = 2;//AAC LC

        // fill in ADTS data
        header[0] = (byte) 0xFF;
        header[1] = (byte) 0xF1;
        header[2] = (byte) (((profile - 1) << 6) + (samplerate << 2) + (channelcfg >> 2));
        header[3] = (byte) (((channelcfg & 3) << 6) + ((packetLen >> 11) & 3));
        header[4] = (byte) ((packetLen & 0x7FF) >> 3);
        header[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        header[6] = (byte) 0xFC;

        return header;
    }

    private Boolean authorizeAndConnect(String ip, int port, String username, String password) {

        // authorization
        String authorization = username + ":" + password;
        // Base64.DEFAULT ends its output with a newline, which the trim below strips so the header
        // line stays intact.
        authorization = Base64.encodeToString(authorization.getBytes(), Base64.DEFAULT);
        String tag = "["+PushtalkHelper.class.getSimpleName()+"] authorization_ip:" + ip;
        tag = "["+PushtalkHelper.class.getSimpleName()+"] authorization_mUsername:" + username;
        tag = "["+PushtalkHelper.class.getSimpleName()+"] authorization_mPassword:" + password;
        tag = "["+PushtalkHelper.class.getSimpleName()+"] authorization:" + authorization;

        // A request line with an absolute URI, Content-Type and Authorization, closed by a blank
        // line; no body length is sent, and the audio frames follow on the same stream.
        String request = "GET https://" + ip + "/camera-cgi/audio/transmit.cgi HTTP/1.1\r\n";
        request = request + "Content-Type: audio/aac-lc\r\n";
        request = request + "Authorization: Basic " + authorization.trim() + "\r\n";
        request = request + "\r\n";

        Boolean socketConnState = false;
        try {
            SocketAddress socketAddress = new InetSocketAddress(ip, port);
            // Loopback and port 80 get a plain socket and an http URI; any other port gets a TLS
            // socket from the default SSLSocketFactory.
            if(ip.equals("127.0.0.1")) {
                request = request.replace("https://", "http://");
                mSocket = new Socket();
            }else if (port == 80){
                request = request.replace("https://", "http://");
                mSocket = new Socket();
            }else {
                //use socketFactory with https
                SocketFactory socketFactory = SSLSocketFactory.getDefault();
                mSocket = socketFactory.createSocket();
            }
            // Waits up to 15 seconds; a timeout, refusal or unresolved host throws and is reported
            // as errno 3.
            mSocket.connect(socketAddress, 15000);
            // getSession performs the TLS handshake, then the default HostnameVerifier checks the
            // certificate against ip; a mismatch throws SSLPeerUnverifiedException, an IOException
            // handled below as errno 3.
            if (mSocket instanceof SSLSocket && !HttpsURLConnection.getDefaultHostnameVerifier().verify(ip, ((SSLSocket) mSocket).getSession())) {
                throw new SSLPeerUnverifiedException("Hostname not verified: " + ip);
            }
            if(mSocket.isConnected()) {
                tag = "["+this.getClass().getSimpleName()+"] socket connected";
                socketConnState = true;
                // The request goes out on the shared static stream that runSession later writes
                // the AAC frames to.
                dataOutputStream = new DataOutputStream(mSocket.getOutputStream());
                dataOutputStream.write(request.getBytes());
                dataOutputStream.flush();

            }else{
                socketConnState = false;
                running = false;
                reportFailure(2);
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            tag = "["+PushtalkHelper.class.getSimpleName()+"] socket connect"+e.toString();
            Log.e("AiCam_Debug", tag);
            running = false;
            reportFailure(3);
        } catch (SocketTimeoutException e) {
            tag = "["+this.getClass().getSimpleName()+"] socket connect"+e.toString();
            Log.e("AiCam_Debug", tag);
            running = false;
            reportFailure(3);
        } catch (IOException e) {
            tag = "["+this.getClass().getSimpleName()+"] socket IOException: "+e.toString();
            Log.e("AiCam_Debug", tag);
            running = false;
            reportFailure(3);
        }
        // True only when the socket connected and the request was written; every false path has
        // already called reportFailure.
        return socketConnState;
    }

    /**
     * Reads one PCM chunk, blocking until the recorder fills it, and queues it to the encoder; if
     * no input buffer frees up within 10 ms the chunk is dropped. Each input buffer must hold the
     * whole audioBuffer or put throws, the timestamp is always 0, and recording false marks end of
     * stream.
     */
    private void feedEncoder(AudioRecord audioRecord, byte[] audioBuffer,
                             MediaCodec encoder, ByteBuffer[] encoderInputs, boolean recording) {
        // Read from micr
        int dataSize = audioRecord.read(audioBuffer, 0, audioBuffer.length);

        // Enqueue audio data for encoding
        int codecInputBufferIndex = encoder.dequeueInputBuffer(10000);
        if (codecInputBufferIndex >= 0) {
            ByteBuffer buffer = encoderInputs[codecInputBufferIndex];
            buffer.clear();
            buffer.put(audioBuffer);
            encoder.queueInputBuffer(codecInputBufferIndex, 0, dataSize, 0, recording ? 0 : MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    /**
     * Pulls every ready output buffer without waiting until the codec answers
     * INFO_TRY_AGAIN_LATER, writing each frame to outputStream. encoderOutputs is replaced only
     * locally when the codec reports changed buffers; other status codes, such as a format change,
     * just loop again.
     */
    private static void drainEncoder(MediaCodec encoder, ByteBuffer[] encoderOutputs, MediaCodec.BufferInfo bufferInfo, OutputStream outputStream) throws IOException {
        while (true) {
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 0);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            } else if (encoderStatus >= 0) {
                ByteBuffer buffer = encoderOutputs[encoderStatus];
                buffer.position(bufferInfo.offset);
                buffer.limit(bufferInfo.offset + bufferInfo.size);

                // Codec-config buffers are skipped, since ADTS carries that setup in each header;
                // the header's length field must count the payload, so it is built from bufferInfo
                // before the bytes are copied out.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                    // adding ADTS header
                    byte[] header = buildAdtsHeader(bufferInfo.size - bufferInfo.offset);
                    byte[] rawData = new byte[(buffer.remaining())];
                    buffer.get(rawData);

                    byte[] dataSend = new byte[header.length + rawData.length];
                    System.arraycopy(header, 0, dataSend, 0, header.length);
                    System.arraycopy(rawData, 0, dataSend, header.length, rawData.length);
                    outputStream.write(dataSend);
                    String dataLengthTag = "data length："+rawData.length;
                    String headerLengthTag = "header length："+header.length;
                    String frameLengthTag = "frame length："+dataSend.length;
                }

                buffer.clear();
                // Every output buffer must go back to the codec or it runs out of buffers; false
                // because nothing renders to a surface.
                encoder.releaseOutputBuffer(encoderStatus, false);
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputs = encoder.getOutputBuffers();
            }
        }
    }

    /**
     * Initialize the AAC encoder.
     */
    private void initAudioEncoder() throws IOException {
        try {
            // init audio manager
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);

            // init mRecorder
            mRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, audioBufferSize * 10);

            // Requests the software AAC encoder by name; if no codec has that name the call throws
            // and the session fails with errno 1.
            mEncoder = MediaCodec.createByCodecName("OMX.google.aac.encoder");
            MediaFormat mEncoderFormat = new MediaFormat();
            mEncoderFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
            mEncoderFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
            mEncoderFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            // feedEncoder copies whole audioBufferSize chunks into each input buffer, so inputs
            // are requested at least that large.
            mEncoderFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, audioBufferSize);
            mEncoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, 16000);
            mEncoderFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            mEncoder.configure(mEncoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEncoder.start();
        } catch (Exception e) {
            String tag = "["+PushtalkHelper.class.getSimpleName()+"] "+e;
            Log.w("AiCam_Debug", tag);
            // The encoder is released and the cause rewrapped as IOException, which runSession
            // reports as errno 1.
            if (mEncoder != null) {
                mEncoder.release();
            }
            throw new IOException(e);
        }
    }

    private void runSession(String ip, int port, String username, String password){
        try {
            // Encoder and recorder are set up before any network work, so a codec failure reports
            // errno 1 without opening a socket; running is set true here and cleared by
            // authorizeAndConnect on each failure path.
            initAudioEncoder();
            running=true;
            Boolean socketConnState = authorizeAndConnect(ip, port, username, password);
            String tag = "["+this.getClass().getSimpleName()+"] socketConnState: " + socketConnState;
            if (socketConnState) {
                notifySpeaking();

                // Start mRecorder
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                // Recording starts before the reply is read, so capture is already buffering while
                // the status line arrives.
                mRecorder.startRecording();

                // Encoder
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                final byte[] audioBuffer = new byte[audioBufferSize]; // pcm data
                final ByteBuffer[] encoderInputs = mEncoder.getInputBuffers();
                final ByteBuffer[] encoderOutputs = mEncoder.getOutputBuffers();

                // check response: HTTP/1.1 200 OK
                mReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
                // Only the status line is read and must contain "200 OK"; further response headers
                // stay unread.
                String line = mReader.readLine();
                tag = "["+this.getClass().getSimpleName()+"] connect response: " + line;
                if (line != null && line.contains("200 OK")) {
                    // Socket.isConnected stays true once connected, even after close, so the loop
                    // ends when running is cleared or a socket write throws, which lands in the
                    // IOException handler with errno 1.
                    while (running && mSocket.isConnected()) {
                        // Enqueue audio data for encoding
                        feedEncoder(mRecorder, audioBuffer, mEncoder, encoderInputs, running);
                        // Drain encoder and send the frames over the socket
                        drainEncoder(mEncoder, mEncoder.getOutputBuffers(), bufferInfo, dataOutputStream);
                    }

                    if (dataOutputStream != null) {
                        dataOutputStream.close();
                    }

                } else {
                    running = false;
                    reportFailure(2);
                    tag = "["+this.getClass().getSimpleName()+"] fail, not contains 200 ok";
                }

            }else{
                tag = "["+this.getClass().getSimpleName()+"] fail, socketConnState false";
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            running = false;
            reportFailure(1);
        } finally {
            try {
                if(mSocket != null) {
                    mSocket.close();
                }
            }catch(IOException ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * The recorder and encoder are released only when a recorder exists, and it is then set to
     * null so a repeat call skips that part; closing the socket makes a blocked socket call on the
     * worker throw.
     */
    private void stopStreaming(){
        if(mRecorder!=null){
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
            mEncoder.release();
        }
        try {
            if(mSocket != null){
                mSocket.close();
            }
        }catch(IOException ex){
            ex.printStackTrace();
            String tag = "["+PushtalkHelper.class.getSimpleName()+"] stop "+ex.toString();
        }
    }

    private void notifySpeaking(){
        String tag = "["+PushtalkHelper.class.getSimpleName()+"] Pushtalk Update_Spreakinglabel";
        Message msg = Message.obtain();
        msg.what = 1005;
        msg.arg1 = 10057;
        msg.obj = "Update_Spreakinglabel";
        handler.sendMessage(msg);
    }

    /**
     * Reads characters until end of stream, a NUL character or an I/O error such as the 5-second
     * read timeout, and returns whatever was gathered, possibly empty.
     */
    private String readResponse(InputStream i) {
        String res = "";
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(i));
            int c;
            while ((c = r.read()) != -1) {
                if (c > 0) {
                    System.out.println((char) c);
                    sb.append((char) c);
                } else {
                    break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        res = sb.toString();
        return res;
    }

    public void stop(){
        // Only "AiCam_2" resources are released here; an "AiCam" session ends through running and
        // its own finally block, and neither removeCallbacks nor quit interrupts a task already
        // running.
        if(mode.equals("AiCam_2")){
            stopStreaming();
        }

        if (workerHandler != null) {
            workerHandler.removeCallbacks(connectTask);
        }

        if(workerThread != null){
            workerThread.quit();
        }
    }

    public void start(){
        // Needs a worker not yet quit; the whole session then runs on that thread.
        workerHandler.post(connectTask);
    }

    public void reset(){
        // Clearing running first lets the active send loop exit at its next check; notifySpeaking
        // then posts the same "Update_Spreakinglabel" message used when a session starts.
        running = false;
        stop();
        notifySpeaking();
    }
}
