package com.veldano.streaming.source;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Queues encoded samples from the caller and writes them into an MP4 through MediaMuxer on its own
 * writer thread. That thread starts only once every track in use has been added.
 */
class MuxerFileWriter extends VideoFileWriter implements Runnable {

    private static final String LOG_TAG = "R5 Video Muxer/Writer";

    private MediaMuxer muxer;
    private ParcelFileDescriptor outputPFD;
    private Thread writerThread;
    private List<PendingSample> pendingSamples;
    private AtomicBoolean running;
    private boolean sampleQueueOpen;

    // Member variables to keep track of the track indexes.
    // -1 means the track is expected but not yet added, -10 means the track is not used.
    private int audioTrack;
    private int videoTrack;

    MuxerFileWriter(Context context, String baseName, String outputDir, boolean hasAudio, boolean hasVideo) {
        super(context, baseName, outputDir);
        configureMuxer(hasAudio, hasVideo);
    }

    MuxerFileWriter(Context context, String baseName, boolean hasAudio, boolean hasVideo) {
        super(context, baseName);
        configureMuxer(hasAudio, hasVideo);
    }

    MuxerFileWriter(Context context, String baseName) {
        super(context, baseName);
        configureMuxer(true, true);
    }

    private void configureMuxer(boolean hasAudio, boolean hasVideo) {
        running = new AtomicBoolean(false);
        try {
            // Below API 29 the muxer writes to a file path. From 29 on, the file is created as a
            // MediaStore video entry and the muxer writes to its file descriptor.
            if (Build.VERSION.SDK_INT < 29) {
                muxer = new MediaMuxer(getOutputPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } else {
                String relativeLocation = Environment.DIRECTORY_MOVIES;
                // If outputDir param was passed, use this as relative location.
                if (outputDir != null && !outputDir.equals("")) {
                    relativeLocation = outputDir;
                }
                // Only a slash after index 0 counts as a directory. For example, "clips/take1"
                // goes to "<relativeLocation>/clips" with the display name "take1".
                int idx = baseName.lastIndexOf('/');
                String filename = baseName;
                if (idx > 0) {
                    // sub directory indicator in basename
                    // append to output location.
                    relativeLocation = relativeLocation + "/" + baseName.substring(0, idx);
                    // shorten the basename to just the name portion.
                    filename = baseName.substring(idx + 1);
                }

                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, filename);
                contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, relativeLocation);

                ContentResolver contentResolver = context.getContentResolver();

                Uri videoContentUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
                outputPFD = contentResolver.openFileDescriptor(videoContentUri, "w");
                // On this branch outputPath holds the path of the content Uri, not a filesystem
                // path, and scanMedia passes that on to the scanner.
                outputPath = videoContentUri.getPath();
                muxer = new MediaMuxer(outputPFD.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Tracks stay at -1 until addTrack returns an index of 0 or above. The start checks in
        // addVideoTrack and addAudioTrack test exactly these values.
        videoTrack = hasVideo ? -1 : -10;
        audioTrack = hasAudio ? -1 : -10;

        // Audio samples are dropped until the first video sample arrives. Without a video track
        // the queue is open from the start.
        sampleQueueOpen = !hasVideo;
    }

    public void addVideoTrack(MediaFormat mediaFormat, int rotation) {

        // MediaMuxer accepts tracks and the orientation hint only before start(). Once running,
        // these calls do nothing.
        if (!running.get() && muxer != null) {

            // If the video track is still in unprepared state.
            if (videoTrack > -10 && videoTrack < 0) {

                videoTrack = muxer.addTrack(mediaFormat);
                System.out.println("Set video track to: " + videoTrack);
                muxer.setOrientationHint(rotation);
            }

            // If the audio track is added or not used.
            if (audioTrack > -1 || audioTrack == -10) {

                // Both video and audio tracks are ready, start the muxer.
                startMuxer();
            }
        }
    }

    public void addAudioTrack(MediaFormat mediaFormat) {

        if (!running.get() && muxer != null) {

            // If the audio track is still in unprepared state.
            if (audioTrack > -10 && audioTrack < 0) {

                audioTrack = muxer.addTrack(mediaFormat);
                System.out.println("Set audio track to: " + audioTrack);
            }

            // If the video track is added or not used.
            if (videoTrack > -1 || videoTrack == -10) {

                // Both video and audio tracks are ready, start the muxer.
                startMuxer();
            }
        }
    }

    public void writeAudioSample(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {

        if (!sampleQueueOpen) {
            return;
        }
        if (pendingSamples == null) {
            pendingSamples = Collections.synchronizedList(new ArrayList<>());
        }

        // The track index is taken when the sample is queued, not when it is written.
        pendingSamples.add(new PendingSample(buffer, bufferInfo, audioTrack));
    }

    public void writeVideoSample(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        // The first video sample opens the queue, so earlier audio never reaches the file.
        sampleQueueOpen = true;
        if (pendingSamples == null) {
            pendingSamples = Collections.synchronizedList(new ArrayList<>());
        }

        pendingSamples.add(new PendingSample(buffer, bufferInfo, videoTrack));
    }

    /**
     * Called from whichever add*Track call completes the set of used tracks. It runs once, because
     * both callers require running to be false.
     */
    private void startMuxer() {
        // As soon as both tracks are ready, start writing.
        muxer.start();
        // Set running to true.
        running.set(true);
        // Instance a writer thread and call it.
        writerThread = new Thread(this);
        writerThread.start();
    }

    /**
     * Once started, this only clears running. The writer thread then drains what is left, writes
     * end-of-stream, stops and releases the muxer, and triggers the media scan. A muxer that never
     * started is released here, with its output.
     */
    @Override
    public void stop() {

        if (muxer != null) {

            if (running.get()) {

                running.set(false);
            } else if (writerThread == null) {

                muxer.release();
                muxer = null;
                closeOutput();
            }
        }
    }

    /**
     * Closes the MediaStore entry's descriptor once the muxer that writes to it is released.
     */
    private void closeOutput() {
        if (outputPFD != null) {
            try {
                outputPFD.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            outputPFD = null;
        }
    }

    @Override
    public void run() {
        while (true) {

            // After stop, the loop keeps draining while the queue exists. It nulls an empty queue
            // so that the next pass exits.
            if (running.get() || pendingSamples != null) {
                // While still running, write sample data.
                while (pendingSamples != null && pendingSamples.size() > 0) {

                    // Samples come off the head, so they are written in the order they were
                    // queued.
                    PendingSample sample = pendingSamples.remove(0);
                    try {
                        muxer.writeSampleData(sample.trackIndex, sample.buffer, sample.bufferInfo);

                    } catch (Exception e) {
                        // The muxer refused the sample. Retrying would fail the same way, so it
                        // is dropped and the rest of the queue is written.
                        Log.e(LOG_TAG, "There was a problem writing sample data", e);
                    }
                }

                // If we're still meant to be running the muxer, give it some time.
                if (running.get()) {

                    try {

                        // Polls the queue about every 10 ms while recording.
                        Thread.sleep(10);

                    } catch (Exception ignored) {
                    }

                } else {
                    // Not running the muxer, but samples might still be left.
                    if (pendingSamples == null || pendingSamples.size() < 1) {
                        // No, there aren't, bail on the observation.
                        pendingSamples = null;
                    }
                }

            } else {
                // we're done, there is nothing left to observe or consume.
                break;
            }
        }


        // Write an empty end-of-stream sample to each used track.
        MediaCodec.BufferInfo lastBufferInfo = new MediaCodec.BufferInfo();
        // A zero-length sample at offset 0 and time 0 that carries only the end-of-stream flag.
        lastBufferInfo.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

        // No data.
        ByteBuffer emptyBuffer = ByteBuffer.allocate(0);

        // Only tracks that received a real index (0 or above) get an end-of-stream sample.
        if (videoTrack > -1) {

            // Write the last video frame.
            muxer.writeSampleData(videoTrack, emptyBuffer, lastBufferInfo);
        }

        if (audioTrack > -1) {

            // Write the last audio frame.
            muxer.writeSampleData(audioTrack, emptyBuffer, lastBufferInfo);
        }

        // Stop the muxer.
        muxer.stop();

        // Release the muxer.
        muxer.release();
        muxer = null;
        closeOutput();

        // Samples queue is now empty.
        Log.d(LOG_TAG, "Ended file write");

        // The scan runs after release, so it sees the finished file.
        scanMedia();

        writerThread = null;
    }
}
