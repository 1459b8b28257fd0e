package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records what the GL view shows, with the microphone, into an MPEG-4 file: H.264 video and AAC
 * audio encoded by MediaCodec and muxed by MediaMuxer.
 *
 * The frames come from the engine. After each frame the GL thread marks the frame texture ready
 * and, while recording, waits until the recorder has captured it. The recorder has its own EGL
 * context, sharing the GL view's textures, with a pbuffer surface of the video size:
 * nativeDrawReadyFrame draws the ready texture there and marks it captured, glReadPixels reads it
 * back, and the pixels are converted to the encoder's YUV 4:2:0 layout and queued as byte buffers.
 * Reading back keeps one path that asks nothing of the encoder but byte buffers.
 *
 * encodeCameraToMpeg runs on the caller's thread until stopEncode. A second thread feeds the
 * microphone to the audio encoder; the caller's thread drains both encoders into the muxer, so
 * only that thread touches the muxer.
 */
// The buffer arrays are the MediaCodec API of Android 4.3, which MediaMuxer needs anyway.
@SuppressWarnings("deprecation")
public class MovieRecorder {

    private static final String TAG = "MovieRecorder";

    private static final String VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    /** The GL view is landscape; 16:9 at a size every AVC encoder takes. */
    private static final int WIDTH = 640;
    /**
     * Both sizes are even, which the 4:2:0 conversion needs for its 2x2 chroma blocks.
     */
    private static final int HEIGHT = 360;
    private static final int VIDEO_BIT_RATE = 2000000;

    private static final String AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int AUDIO_RATE = 44100;
    private static final int AUDIO_BIT_RATE = 64000;
    /** Bytes of 16-bit mono PCM per read: 1024 samples, one AAC frame, about 23 ms. */
    private static final int AUDIO_CHUNK = 2048;

    /** Wait for a free encoder input buffer. */
    private static final long TIMEOUT_US = 10000;
    /** Pause of the recorder's loops while there is nothing to do. */
    private static final long POLL_MS = 2;
    /** Longest wait for the encoders to finish after stopEncode, in real time. */
    private static final long FINISH_TIMEOUT_NS = 3000000000L;

    /** The GL view's context, set on the GL thread each time its surface is created. */
    private static volatile EGLContext sSharedContext;

    /**
     * Written by stopEncode, by sleep and by the finally block, and read by the audio thread, so
     * it is volatile.
     */
    private volatile boolean mStopRequested;
    /** SystemClock.elapsedRealtimeNanos when encoding started and stopped; -1 before. */
    private volatile long mStartNs = -1;
    private volatile long mStopNs = -1;

    private EGLDisplay mDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mSurface = EGL14.EGL_NO_SURFACE;

    /**
     * RGBA is 4 bytes a pixel, so 640 * 360 * 4 = 921600 bytes.
     */
    private final ByteBuffer mPixels = ByteBuffer.allocateDirect(WIDTH * HEIGHT * 4)
            .order(ByteOrder.nativeOrder());
    private final byte[] mRgba = new byte[WIDTH * HEIGHT * 4];
    /**
     * YUV 4:2:0 is 1.5 bytes a pixel: 230400 luma bytes plus two chroma planes of 57600 bytes
     * each, 345600 bytes in all.
     */
    private final byte[] mYuv = new byte[WIDTH * HEIGHT * 3 / 2];
    private boolean mSemiPlanar;
    /**
     * Stays -1 until the first frame is encoded; captureFrame throttles against it.
     */
    private long mLastVideoUs = -1;

    private MediaMuxer mMuxer;
    /**
     * The muxer starts when mTracksAdded reaches this number, because MediaMuxer takes no track
     * after start.
     */
    private int mTracksExpected;
    private int mTracksAdded;
    private boolean mMuxerStarted;
    private boolean mSampleWritten;

    /** One encoder's output on its way into the muxer. */
    private static final class Track {
        final MediaCodec codec;
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        ByteBuffer[] outputs;
        /**
         * Stays -1 until the track joins the muxer, and also when the muxer started without it.
         */
        int muxerTrack = -1;
        /** Output buffer taken from the encoder and kept while the muxer waits to start. */
        int pending = -1;
        boolean ended;

        Track(MediaCodec codec) {
            this.codec = codec;
            outputs = codec.getOutputBuffers();
        }
    }

    /**
     * Served by the engine library, which com.draratro.smartar.devapp.MainActivity loads before
     * any recording. With the recorder's EGL context and surface current, draws the frame texture
     * the GL view last marked ready (nativeSetTextureReady) over the viewport, finishes the
     * drawing and then marks the frame captured, which ends the GL thread's wait
     * (nativeIsCaptured). Returns false, drawing nothing, while no frame is ready.
     */
    private static native boolean nativeDrawReadyFrame();

    public MovieRecorder() {
    }

    public static void setSharedContext(EGLContext context) {
        sSharedContext = context;
    }

    /** Whole seconds from the start of encoding to now, or to its stop. */
    public int getElapsed() {
        long start = mStartNs;
        if (start < 0) {
            return 0;
        }
        long end = mStopNs >= 0 ? mStopNs : SystemClock.elapsedRealtimeNanos();
        // Integer division truncates, so 2.9 s gives 2.
        return (int) ((end - start) / 1000000000L);
    }

    /** Ends the recording; encodeCameraToMpeg then finishes the file and returns. */
    public void stopEncode() {
        mStopRequested = true;
    }

    /**
     * Records into the file at path until stopEncode, blocking the calling thread. orientation is
     * a Configuration orientation: a portrait hold plays the landscape frames turned by 90
     * degrees. When nothing could be written the file is removed, which the caller reads as a
     * failed recording.
     */
    public void encodeCameraToMpeg(String path, int fps, int keyFrameIntervalSeconds,
            int orientation) {
        Track video = null;
        Track audio = null;
        AudioRecord mic = null;
        Thread audioThread = null;
        try {
            setUpEgl();

            MediaCodecInfo info = findEncoder(VIDEO_MIME);
            int colorFormat = chooseColorFormat(info);
            // The conversion must write the layout the encoder was configured with, or the colours
            // come out scrambled.
            mSemiPlanar = colorFormat
                    == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            MediaFormat videoFormat = MediaFormat.createVideoFormat(VIDEO_MIME, WIDTH, HEIGHT);
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BIT_RATE);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameIntervalSeconds);
            // When the device lists no AVC encoder, the encoder is created by type instead.
            MediaCodec videoCodec = info != null ? MediaCodec.createByCodecName(info.getName())
                    : MediaCodec.createEncoderByType(VIDEO_MIME);
            videoCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            videoCodec.start();
            video = new Track(videoCodec);

            // The app checked the microphone before recording; should it fail anyway, the movie
            // is recorded without sound.
            int minBuffer = AudioRecord.getMinBufferSize(AUDIO_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            mic = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBuffer * 2, AUDIO_CHUNK * 4));
            if (mic.getState() == AudioRecord.STATE_INITIALIZED) {
                MediaFormat audioFormat = MediaFormat.createAudioFormat(AUDIO_MIME, AUDIO_RATE, 1);
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);
                audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, AUDIO_CHUNK);
                MediaCodec audioCodec = MediaCodec.createEncoderByType(AUDIO_MIME);
                audioCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                audioCodec.start();
                audio = new Track(audioCodec);
            } else {
                Util.debugLog(TAG, "microphone unavailable; recording without sound");
                mic.release();
                mic = null;
            }

            mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // A portrait hold gets 90 degrees and every other orientation gets 0.
            mMuxer.setOrientationHint(orientation == Configuration.ORIENTATION_PORTRAIT ? 90 : 0);
            // Without a microphone the muxer waits only for the video track.
            mTracksExpected = audio != null ? 2 : 1;

            // Set before the audio thread starts, because feedAudio paces itself against
            // elapsedUs.
            mStartNs = SystemClock.elapsedRealtimeNanos();
            if (audio != null) {
                final AudioRecord audioMic = mic;
                final MediaCodec audioCodec = audio.codec;
                audioThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        feedAudio(audioMic, audioCodec);
                    }
                }, TAG + "-audio");
                audioThread.start();
            }

            // An fps of 0 or less counts as 1; at 30 fps the interval is 33333 µs.
            long frameIntervalUs = 1000000L / Math.max(fps, 1);
            while (!mStopRequested) {
                boolean captured = captureFrame(video, frameIntervalUs);
                drain(video);
                if (audio != null) {
                    drain(audio);
                }
                // The loop sleeps only when no frame was ready, so consecutive ready frames are
                // captured without delay.
                if (!captured) {
                    sleep(POLL_MS);
                }
            }
            mStopNs = SystemClock.elapsedRealtimeNanos();

            // A track whose format never came is left out rather than holding back the others.
            if (!mMuxerStarted && mTracksAdded > 0) {
                startMuxer();
            }
            // Only the video stream is ended here; the audio thread ends its own stream once it
            // sees the stop flag.
            queueEndOfStream(video);
            // Bounds the wait for the encoders' remaining output to 3 s.
            long deadline = System.nanoTime() + FINISH_TIMEOUT_NS;
            while ((!video.ended || (audio != null && !audio.ended))
                    && System.nanoTime() < deadline) {
                drain(video);
                if (audio != null) {
                    drain(audio);
                }
                sleep(POLL_MS);
            }
        } catch (IOException | RuntimeException e) {
            Util.debugLog(TAG, "recording failed", e);
        } finally {
            // Also stops the audio thread when leaving through an error.
            mStopRequested = true;
            // An error exit also fixes the stop time, so getElapsed stops counting; it stays unset
            // when encoding never started.
            if (mStopNs < 0 && mStartNs >= 0) {
                mStopNs = SystemClock.elapsedRealtimeNanos();
            }
            if (audioThread != null) {
                try {
                    // Ending the audio stream may wait about 1 s for an input buffer.
                    audioThread.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (mic != null) {
                mic.release();
            }
            // The encoders are released only after the audio thread has been joined, since that
            // thread queues into the audio encoder.
            release(video);
            release(audio);
            // The muxer is finished before EGL is torn down; it deletes the file when no sample
            // was written.
            releaseMuxer(path);
            releaseEgl();
        }
    }

    /** Makes the recorder's context, sharing the GL view's textures, current on a pbuffer. */
    private void setUpEgl() {
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Major and minor version go into slots 0 and 1 of the same array.
        if (!EGL14.eglInitialize(mDisplay, version, 0, version, 1)) {
            throw new IllegalStateException("eglInitialize: " + EGL14.eglGetError());
        }
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(mDisplay, configAttribs, 0, configs, 0, 1, count, 0)
                || count[0] < 1) {
            throw new IllegalStateException("eglChooseConfig: " + EGL14.eglGetError());
        }
        EGLContext shared = sSharedContext;
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        mContext = EGL14.eglCreateContext(mDisplay, configs[0],
                shared != null ? shared : EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        int[] surfaceAttribs = {EGL14.EGL_WIDTH, WIDTH, EGL14.EGL_HEIGHT, HEIGHT, EGL14.EGL_NONE};
        mSurface = EGL14.eglCreatePbufferSurface(mDisplay, configs[0], surfaceAttribs, 0);
        if (mContext == null || mContext == EGL14.EGL_NO_CONTEXT || mSurface == null
                || mSurface == EGL14.EGL_NO_SURFACE
                || !EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext)) {
            throw new IllegalStateException("EGL setup: " + EGL14.eglGetError());
        }
        // Makes the viewport match the pbuffer, so the draw fills the 640x360 area that
        // glReadPixels reads back.
        GLES20.glViewport(0, 0, WIDTH, HEIGHT);
    }

    private void releaseEgl() {
        if (mDisplay == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT);
        if (mSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(mDisplay, mSurface);
        }
        if (mContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(mDisplay, mContext);
        }
        // The display is not terminated: the GL view of this process uses it too.
        EGL14.eglReleaseThread();
        mDisplay = EGL14.EGL_NO_DISPLAY;
    }

    /** The first AVC encoder the device lists, or null when the list has none. */
    private static MediaCodecInfo findEncoder(String mime) {
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (info.isEncoder()) {
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mime)) {
                        return info;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The encoder's preferred layout of the two the conversion writes; semi-planar, which nearly
     * every encoder takes, when the encoder is not listed.
     */
    private static int chooseColorFormat(MediaCodecInfo info) {
        if (info != null) {
            // Takes the first of the two layouts in the encoder's own order, which is its
            // preference.
            for (int format : info.getCapabilitiesForType(VIDEO_MIME).colorFormats) {
                if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                        || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    return format;
                }
            }
        }
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }

    /**
     * Captures the frame the GL view made ready, if any, and queues it to the video encoder.
     * Returns false when no frame was ready.
     */
    private boolean captureFrame(Track video, long frameIntervalUs) {
        // The GL mutex keeps the GL view from destroying its surface, and the texture with it,
        // during the draw; the GL thread waits for the capture outside the mutex.
        synchronized (Util.getGLMutex()) {
            // The draw uses this thread's current context and pbuffer, which setUpEgl made
            // current.
            if (!nativeDrawReadyFrame()) {
                return false;
            }
        }
        long ptsUs = elapsedUs();
        // A frame sooner than the frame rate allows is captured, so the GL view goes on, but not
        // encoded; this also keeps the timestamps rising.
        if (mLastVideoUs >= 0 && ptsUs - mLastVideoUs < frameIntervalUs * 3 / 4) {
            return true;
        }
        // Waits up to 10 ms; if no buffer is free the captured frame is not encoded.
        int index = video.codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            Util.debugLog(TAG, "video encoder busy; frame dropped");
            return true;
        }
        mPixels.clear();
        GLES20.glReadPixels(0, 0, WIDTH, HEIGHT, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mPixels);
        // glReadPixels leaves the position alone; rewinding makes sure get copies from the first
        // byte.
        mPixels.rewind();
        mPixels.get(mRgba);
        rgbaToYuv420(mRgba, mYuv, mSemiPlanar);
        ByteBuffer input = video.codec.getInputBuffers()[index];
        input.clear();
        input.put(mYuv);
        video.codec.queueInputBuffer(index, 0, mYuv.length, ptsUs, 0);
        mLastVideoUs = ptsUs;
        return true;
    }

    /**
     * BT.601 video-range conversion of glReadPixels' RGBA, bottom row first, to YUV 4:2:0, top
     * row first: planar is Y, U, V planes (I420); semi-planar is Y then interleaved U and V
     * (NV12). Each chroma sample is that of the top-left pixel of its 2x2 block.
     */
    static void rgbaToYuv420(byte[] rgba, byte[] yuv, boolean semiPlanar) {
        int frame = WIDTH * HEIGHT;
        int u = frame;
        // At 640x360: semi-planar puts U at 230400 and V at 230401 with step 2; planar puts U at
        // 230400 and V at 288000 with step 1.
        int v = semiPlanar ? frame + 1 : frame + frame / 4;
        int chromaStep = semiPlanar ? 2 : 1;
        int out = 0;
        for (int row = 0; row < HEIGHT; row++) {
            // Output row 0 takes the last input row, turning the bottom-up readback upright.
            int in = (HEIGHT - 1 - row) * WIDTH * 4;
            for (int col = 0; col < WIDTH; col++, in += 4) {
                int r = rgba[in] & 0xff;
                int g = rgba[in + 1] & 0xff;
                int b = rgba[in + 2] & 0xff;
                // Luma stays in video range: black gives 16, and white gives (220 * 255 + 128) >>
                // 8 = 219, plus 16 = 235.
                yuv[out++] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Even rows and columns only, giving one chroma sample per 2x2 block: 320 * 180 =
                // 57600 per plane.
                if ((row & 1) == 0 && (col & 1) == 0) {
                    yuv[u] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[v] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    u += chromaStep;
                    v += chromaStep;
                }
            }
        }
    }

    /**
     * Audio thread: reads the microphone into the audio encoder until stopEncode, then ends the
     * encoder's stream. Timestamps count the samples read.
     */
    private void feedAudio(AudioRecord mic, MediaCodec codec) {
        byte[] pcm = new byte[AUDIO_CHUNK];
        ByteBuffer[] inputs = codec.getInputBuffers();
        long samples = 0;
        try {
            mic.startRecording();
            while (!mStopRequested) {
                // 44100 samples make 1 s, so one 1024-sample read advances the timestamp by about
                // 23220 µs.
                long ptsUs = samples * 1000000L / AUDIO_RATE;
                // A microphone read waits for its data; one that returns at once (an emulated
                // microphone) would run ahead of the clock, so reading waits for the clock.
                if (ptsUs > elapsedUs()) {
                    sleep(POLL_MS);
                    continue;
                }
                int read = mic.read(pcm, 0, pcm.length);
                if (read <= 0) {
                    sleep(POLL_MS);
                    continue;
                }
                int index = codec.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    ByteBuffer input = inputs[index];
                    input.clear();
                    input.put(pcm, 0, read);
                    // When no input buffer came within 10 ms, the chunk is dropped.
                    codec.queueInputBuffer(index, 0, read, ptsUs, 0);
                }
                // Counted even when dropped, so the sound stays in time with the picture.
                samples += read / 2;
            }
            mic.stop();
            // The end of stream is stamped with the time just after the last chunk read.
            queueEndOfStream(codec, samples * 1000000L / AUDIO_RATE);
        } catch (RuntimeException e) {
            Util.debugLog(TAG, "audio failed", e);
        }
    }

    private void queueEndOfStream(Track video) {
        // When no input buffer came, the track counts as ended, so the finish loop does not wait
        // for it.
        if (!queueEndOfStream(video.codec, elapsedUs())) {
            video.ended = true;
        }
    }

    /** Queues the end of the encoder's stream; false when no input buffer came in about 1 s. */
    private static boolean queueEndOfStream(MediaCodec codec, long ptsUs) {
        // 100 tries of up to 10 ms each make about 1 s.
        for (int i = 0; i < 100; i++) {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                codec.queueInputBuffer(index, 0, 0, ptsUs,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return true;
            }
        }
        return false;
    }

    /**
     * Writes what the encoder has finished into the muxer, without waiting for more. A track
     * joins the muxer when its encoder reports its output format, or with the encoder's output
     * format at its first sample if no report came; samples are kept in the encoder until every
     * track has joined and the muxer has started.
     */
    private void drain(Track track) {
        while (!track.ended) {
            if (track.pending < 0) {
                // A timeout of 0 never blocks, so draining cannot hold up capturing.
                int index = track.codec.dequeueOutputBuffer(track.info, 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    return;
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    track.outputs = track.codec.getOutputBuffers();
                    continue;
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    addTrack(track);
                    continue;
                } else if (index < 0) {
                    return;
                }
                // The index is kept so that a sample which arrives before the muxer starts can
                // still be written later.
                track.pending = index;
            }
            MediaCodec.BufferInfo info = track.info;
            // Codec config data is in the output format already.
            if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                // If no format report came, the track joins here with the encoder's current output
                // format.
                addTrack(track);
                if (!mMuxerStarted) {
                    // The buffer stays pending; the next drain resumes with it.
                    return;
                }
                // A track left out of an already started muxer has its samples released unwritten.
                if (track.muxerTrack >= 0) {
                    ByteBuffer data = track.outputs[track.pending];
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    mMuxer.writeSampleData(track.muxerTrack, data, info);
                    mSampleWritten = true;
                }
            }
            track.codec.releaseOutputBuffer(track.pending, false);
            track.pending = -1;
            // The end-of-stream flag arrives on the encoder's last buffer and ends both this loop
            // and later drains.
            track.ended = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        }
    }

    /** Adds the encoder's track to the muxer once, before the muxer starts. */
    private void addTrack(Track track) {
        if (track.muxerTrack >= 0 || mMuxerStarted) {
            return;
        }
        track.muxerTrack = mMuxer.addTrack(track.codec.getOutputFormat());
        // Only the last expected track starts the muxer.
        if (++mTracksAdded == mTracksExpected) {
            startMuxer();
        }
    }

    private void startMuxer() {
        mMuxer.start();
        mMuxerStarted = true;
    }

    private static void release(Track track) {
        if (track == null) {
            return;
        }
        try {
            // stop may throw after a failure; release runs either way.
            track.codec.stop();
        } catch (RuntimeException e) {
            Util.debugLog(TAG, "encoder stop failed", e);
        }
        track.codec.release();
    }

    /** Finishes the file, or removes it when no sample went into it. */
    private void releaseMuxer(String path) {
        if (mMuxer != null) {
            if (mMuxerStarted) {
                try {
                    mMuxer.stop();
                } catch (RuntimeException e) {
                    // The muxer refuses to stop when no sample was written.
                    Util.debugLog(TAG, "muxer stop failed", e);
                }
            }
            mMuxer.release();
            mMuxer = null;
        }
        // Also removes the file when the muxer was never created or never started.
        if (!mSampleWritten) {
            new File(path).delete();
        }
    }

    private long elapsedUs() {
        // Meaningful only after mStartNs is set; before that it would count from -1.
        return (SystemClock.elapsedRealtimeNanos() - mStartNs) / 1000;
    }

    /** Sleeps; an interrupt stops the recording. */
    private void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt is turned into a stop request instead of being passed on.
            mStopRequested = true;
        }
    }
}
