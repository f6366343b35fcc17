/*
 * Wraps an Android MediaCodec AAC encoder. initEncode must come first, on the thread that will
 * drive the codec: it records that thread, creates the encoder, configures it through setPareams
 * and configParams, starts it and returns the input buffers. The buffer methods then check they
 * run on that same thread while dequeueInputBuffer, encode, dequeueOutputBuffer and
 * releaseOutputBuffer cycle buffer indices through the codec. release stops the codec and clears
 * the thread so initEncode may run again. Sample rate, channel count and bitrate are static
 * fields, so every instance shares them.
 */
package org.webrtc;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;


import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaCodecAudioEncoder
{
    public enum AudioCodecType
    {
        AUDIO_CODEC_UNKNOWN, AUDIO_CODEC_AAC
    };

    private static final String TAG = "MediaCodecAudioEncoder";
    private MediaCodec audioEncoder;
    private static final String AAC_MIME_TYPE = "audio/mp4a-latm";
    /**
     * Zero makes each dequeue call return at once instead of waiting for a buffer.
     */
    private static final int DEQUEUE_TIMEOUT = 0;

    private static int audioSampleRate = 44100; // Hz
    private static int audioChannel = 16;
    private static int audioBitsPerSample = 2; // bytes
    /**
     * 16 * 2000 gives 32000 bps to start with; configParams sets it to 64000 whenever it builds a
     * format.
     */
    public static int audioBitrate = 16 * 2000;

    private Thread mediaCodecThread;
    private ByteBuffer[] outputBuffers;
    private AudioCodecType audioCodecType = AudioCodecType.AUDIO_CODEC_AAC;

    MediaCodecAudioEncoder()
    {
        Log.i(TAG, "construct MediaCodecAudioEncoder");
    }

    // Returns false if MediaCodec encoder is not supported.
    @SuppressLint("NewApi")
    public static boolean isAacHwSupported()
    {
        // Below API level 16 the answer is false without trying. Otherwise an AAC encoder is
        // created and released at once, and only an IOException from creation counts as
        // unsupported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return false;

        try
        {
            MediaCodec.createEncoderByType(AAC_MIME_TYPE).release();
        }
        catch (IOException e)
        {
            Log.e(TAG, "Create audioEncoder failed, Hardware AAC encoder is not supported.");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Channels must be 1 or 2; any other count returns false before the codec is configured,
     * though a new sample rate has already been stored. The result is that of configParams.
     */
    public boolean setPareams(int samplerate, int channel, int bitsPerSample, int bitrate)
    {
        if (samplerate != audioSampleRate)
            audioSampleRate = samplerate;

        if (channel != 1 && channel != 2)
        {
            Log.e(TAG, "Supported aac encoder with 1 or 2 channels only. ");
            return false;
        }
        audioChannel = channel;

        if (bitrate != audioBitrate)
            audioBitrate = bitrate;

        if (configParams())
            return true;

        return false;
    }

    private String convertTypeToAndorid(AudioCodecType type)
    {
        switch (type)
        {
            default:
                return "audio/mp4a-latm";
        }
    }

    @SuppressLint("NewApi")
    private boolean configParams()
    {
        // Returns false when no encoder has been created. Example: 48000 Hz and 2 channels produce
        // a format of audio/mp4a-latm, 48000 Hz, 2 channels and 64000 bps, whatever bitrate was
        // passed in. Only IllegalStateException from configure is caught.
        boolean bRet = true;
        if (audioEncoder != null)
        {
            try
            {
                MediaFormat audioFormat = new MediaFormat();
                audioFormat.setString(MediaFormat.KEY_MIME, convertTypeToAndorid(audioCodecType));
                audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, audioSampleRate);
                audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, audioChannel);
                audioBitrate = 64000;
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate);
                audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
                audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }
            catch (IllegalStateException e)
            {
                Log.e(TAG, "configParams failed", e);
                bRet = false;
            }
        }
        else
            bRet = false;

        return bRet;
    }

    private void checkOnMediaCodecThread()
    {
        // Compares thread ids with the thread recorded by initEncode; a call from any other thread
        // throws.
        if (mediaCodecThread.getId() != Thread.currentThread().getId())
        {
            throw new RuntimeException(
              "MediaCodecAudioEncoder previously operated on " + mediaCodecThread + " but is now called on "
                + Thread.currentThread());
        }
    }

    // Returns null if codec is not supported.
    @SuppressLint("NewApi")
    public ByteBuffer[] initEncode(AudioCodecType audioCodecType, int sampleRate, int channel, int bitsPerSample,
      int bitRate)
    {
        Log.i(TAG, "initEncode, type = " + audioCodecType + ",sampleRate = " + sampleRate + ",channel = " + channel
          + ", bitsPerSample = " + bitsPerSample + ",bitRate = " + bitRate);
        // A non-null thread means an earlier initEncode was not followed by release, so the call
        // refuses to set up a second codec.
        if (mediaCodecThread != null)
        {
            throw new RuntimeException("Forgot to release()?");
        }
        mediaCodecThread = Thread.currentThread();

        try
        {
            audioEncoder = MediaCodec.createEncoderByType(convertTypeToAndorid(audioCodecType));
        }
        catch (IOException e)
        {
            Log.e(TAG, "Create audioEncoder failed, Hardware AAC encoder is not supported.");
            e.printStackTrace();
            return null;
        }

        this.audioCodecType = audioCodecType;
        ByteBuffer[] inputBuffers = null;

        // When configuration fails the encoder is created but not started, and null is returned;
        // on success the output buffer array is cached for dequeueOutputBuffer.
        if (setPareams(sampleRate, channel, bitsPerSample, bitRate))
        {
            audioEncoder.start();

            inputBuffers = audioEncoder.getInputBuffers();
            outputBuffers = audioEncoder.getOutputBuffers();
            Log.d(TAG, "Input buffers: " + inputBuffers.length + ". Output buffers: " + outputBuffers.length);
        }
        return inputBuffers;
    }

    @SuppressLint("NewApi")
    private boolean encode(int index, int size, long presentationTimestampUs)
    {
        checkOnMediaCodecThread();
        try
        {
            // The data is read from offset 0 of the input buffer at index, size bytes long, with
            // no flags, so no end-of-stream marker is sent.
            audioEncoder.queueInputBuffer(index, 0, size, presentationTimestampUs, 0);
        }
        catch (IllegalStateException e)
        {
            Log.e(TAG, "encode failed", e);
            return false;
        }
        return true;
    }

    // Dequeue an input buffer and return its index, -1 if no input buffer is
    // available, or -2 if the codec is no longer operative.
    @SuppressLint("NewApi")
    private int dequeueInputBuffer()
    {
        checkOnMediaCodecThread();
        try
        {
            return audioEncoder.dequeueInputBuffer(DEQUEUE_TIMEOUT);
        }
        catch (IllegalStateException e)
        {
            Log.e(TAG, "dequeueIntputBuffer failed", e);
            return -2;
        }
    }

    // Helper struct for dequeueOutputBuffer() below.
    private static class OutputBufferInfo
    {
        public OutputBufferInfo(int index, ByteBuffer buffer, boolean isKeyFrame, long presentationTimestampUs)
        {
            this.index = index;
            this.buffer = buffer;
            this.isKeyFrame = isKeyFrame;
            this.presentationTimestampUs = presentationTimestampUs;
        }

        private final int index;
        private final ByteBuffer buffer;
        private final boolean isKeyFrame;
        private final long presentationTimestampUs;
    }

    // Dequeue and return an output buffer, or null if no output is ready. Return
    // a fake OutputBufferInfo with index -1 if the codec is no longer operable.
    @SuppressLint("NewApi")
    private OutputBufferInfo dequeueOutputBuffer()
    {
        checkOnMediaCodecThread();
        try
        {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int index = audioEncoder.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT);

            // For a real index, the codec's buffer is duplicated so it keeps its own position and
            // limit while sharing memory; slicing after setting them yields a buffer that starts
            // at the encoded data, e.g. offset 0 and size 372 give a 372-byte buffer at position
            // 0. The caller must finish with it before releaseOutputBuffer hands the index back to
            // the codec.
            if (index >= 0)
            {
                // Get output index.
                ByteBuffer buffer = outputBuffers[index].duplicate();
                buffer.position(info.offset);
                buffer.limit(info.offset + info.size);

                // The key-frame flag is always false for this audio output.
                return new OutputBufferInfo(index, buffer.slice(), false, info.presentationTimeUs);
            }
            else
            {
                // A buffers-changed or format-changed signal is consumed and the call retries at
                // once, refreshing the cached output array in the first case; only try-again-later
                // yields null, and any other negative index throws.
                if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                {
                    outputBuffers = audioEncoder.getOutputBuffers();
                    return dequeueOutputBuffer();
                }
                else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                {
                    return dequeueOutputBuffer();
                }
                else if (index == MediaCodec.INFO_TRY_AGAIN_LATER)
                {
                    Log.i(TAG, "no acc out");
                    return null;
                }
                throw new RuntimeException("dequeueOutputBuffer: " + index);
            }
        }
        catch (IllegalStateException e)
        {
            Log.e(TAG, "dequeueOutputBuffer failed", e);
            return new OutputBufferInfo(-1, null, false, -1);
        }
    }

    // Release a dequeued output buffer back to the codec for re-use. Return
    // false if the codec is no longer operable.
    @SuppressLint("NewApi")
    private boolean releaseOutputBuffer(int index)
    {
        checkOnMediaCodecThread();
        try
        {
            audioEncoder.releaseOutputBuffer(index, false);
        }
        catch (IllegalStateException e)
        {
            Log.e(TAG, "releaseOutputBuffer failed", e);
            return false;
        }
        return true;
    }

    // Release the codec and clear the media codec thread.
    @SuppressLint("NewApi")
    private void release()
    {
        Log.d(TAG, "Java releaseEncoder");
        try
        {
            audioEncoder.stop();
            audioEncoder.release();
        }
        catch (IllegalStateException e)
        {
            Log.e(TAG, "release failed", e);
        }
        // Both fields are cleared even after a failed stop or release, which lets a later
        // initEncode pass its thread check.
        audioEncoder = null;
        mediaCodecThread = null;
    }
}
