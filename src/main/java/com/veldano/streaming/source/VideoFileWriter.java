/*
 * Buffers raw H.264 and AAC streams into numbered files in the app's files directory, then on
 * stop() remuxes them into one MP4 with mp4parser. The write methods create each raw file lazily
 * on first data, sharing fileCounter so both files of a session carry the same name. Video
 * keyframes trigger a disk-space check that can end the session early through stop(), which a
 * subclass may override. stop() is idempotent; it closes the raw streams and builds the MP4 on a
 * new thread, then deletes the raw files and requests a media scan of outputPath.
 */
package com.veldano.streaming.source;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;
import com.googlecode.mp4parser.util.Matrix;
import com.veldano.streaming.media.IDataSink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class VideoFileWriter {

    private final static String LOG_TAG = "R5 Video Writer";

    private final static String H264_EXTENSION = ".h264";
    private final static String AAC_EXTENSION = ".aac";
    private final static String MP4_EXTENSION = ".mp4";

    /**
     * Path-like name with any leading slashes and first extension removed; a part before its last
     * '/' becomes a subdirectory of the MP4 output.
     */
    protected String baseName;

    private File filesDir;

    private FileOutputStream videoStream, audioStream;

    /**
     * Shared by the .h264 and .aac names, so the pair always match, for example take(0).h264 and
     * take(0).aac.
     */
    private int fileCounter = 0;

    /**
     * totalBytes counts every byte written this session; chunkBytes counts bytes since the last
     * disk check, and peakChunkBytes keeps the largest such chunk seen.
     */
    protected long totalBytes = 0;
    protected int chunkBytes = 0;
    private float peakChunkBytes = 0;

    private boolean closed = false;
    private boolean scanEnabled = true;

    protected String outputPath;
    protected String outputDir;

    /**
     * Applied to the video track when the MP4 is built; setOrientation replaces it.
     */
    private Matrix rotationMatrix = Matrix.ROTATE_180;
    protected Context context;

    /**
     * Frames per second assumed when timing the raw H.264 stream, which carries no timestamps of
     * its own.
     */
    int frameRate = 15;
    /**
     * While true, writeAudio drops data; opening the video file clears it.
     */
    boolean audioDisabled = false;

    VideoFileWriter(final Context context, final String baseName) {
        this.context = context;
        // The first '.' ends the name, so "/clips/take.mp4" gives offset 1 and index 11, and
        // baseName becomes "clips/take"; with no '.' the whole string, leading slashes included,
        // is kept.
        int filenameExtIndex = baseName.indexOf(".");

        // skip leading forward slashes of the base path.
        int offset = 0;
        while (baseName.charAt(offset) == '/') {
            offset = offset + 1;
        }

        this.baseName = filenameExtIndex > 0 ? baseName.substring(offset, filenameExtIndex) : baseName;
        filesDir = context.getFilesDir();
    }

    VideoFileWriter(final Context context, final String baseName, final String outputDir) {
        this.context = context;
        int filenameExtIndex = baseName.indexOf(".");

        // skip leading forward slashes of the base path.
        int offset = 0;
        while (baseName.charAt(offset) == '/') {
            offset = offset + 1;
        }

        this.baseName = filenameExtIndex > 0 ? baseName.substring(offset, filenameExtIndex) : baseName;
        filesDir = context.getFilesDir();
        this.outputDir = outputDir;
    }

    private boolean checkDiskSpace() {

        if (closed) {

            return false;
        }

        // Runs only on keyframes, so each chunk is roughly one keyframe interval of audio and
        // video.
        if (chunkBytes > peakChunkBytes) {

            peakChunkBytes = chunkBytes;
        }

        chunkBytes = 0;

        // The raw files are written to filesDir, so that is the volume whose space counts.
        StatFs stat = new StatFs(filesDir.getAbsolutePath());

        // Space must cover the bytes written plus one more peak chunk: with 4,096,000 bytes free,
        // totalBytes 4,000,000 and a 100,000-byte peak, 4,100,000 exceeds the space and the
        // session stops.
        if (((long) stat.getAvailableBlocks() * stat.getBlockSize()) < (totalBytes + peakChunkBytes)) {

            stop();

            return false;
        }

        return true;
    }

    /**
     * Concatenates the packets' outData in order and hands them to writeAudio as a single write.
     */
    public void writeAudioPayload(IDataSink.PacketDataGroup audioPayload) {

        int size = 0;
        for (IDataSink.PacketData frame : audioPayload.packets) {

            size += frame.outData.length;
        }

        byte[] data = new byte[size];

        int offset = 0;
        for (IDataSink.PacketData frame : audioPayload.packets) {

            System.arraycopy(frame.outData, 0, data, offset, frame.outData.length);

            offset += frame.outData.length;
        }

        writeAudio(data);
    }

    /**
     * Same concatenation as for audio; the group's keyframe flag decides whether writeVideo checks
     * disk space.
     */
    public void writeVideoPayload(IDataSink.PacketDataGroup videoPayload) {

        int size = 0;
        for (IDataSink.PacketData frame : videoPayload.packets) {

            size += frame.outData.length;
        }

        byte[] data = new byte[size];

        int offset = 0;
        for (IDataSink.PacketData frame : videoPayload.packets) {

            System.arraycopy(frame.outData, 0, data, offset, frame.outData.length);

            offset += frame.outData.length;
        }

        writeVideo(data, videoPayload.isKeyFrame());
    }

    /**
     * Drops the subdirectory part and appends the counter, so "clips/take" with counter 2 gives
     * "take(2)".
     */
    protected String fileBaseName() {

        int idx = baseName.lastIndexOf('/');
        String filteredName = baseName.substring(idx + 1);
        return filteredName + "(" + fileCounter + ")";
    }

    protected String getFilePath(final String extension) {

        return filesDir.getAbsolutePath() + "/" + fileBaseName() + extension;
    }

    protected void scanMedia() {
        if (!scanEnabled) {
            return;
        }

        // Passes no callback, so the scan finishes without notice to this class.
        MediaScannerConnection.scanFile(context, new String[] { outputPath }, new String[] { "video/mp4" }, null);
    }
    /**
     * Computes the path once and caches it in outputPath; a path already set elsewhere is returned
     * unchanged and no directory is created.
     */
    protected String getOutputPath() {

        if (outputPath == null || outputPath.isEmpty()) {

            StringBuilder path = new StringBuilder();

            if (outputDir == null || outputDir.isEmpty()) {

                path.append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath());
            } else {

                path.append(outputDir);
            }

            String dirPath = path.toString();
            int idx = baseName.lastIndexOf('/');
            // Only a '/' after the first character counts as a subdirectory.
            if (idx > 0) {
                dirPath = dirPath + "/" + baseName.substring(0, idx);
            }

            File f = new File(dirPath);
            try {
                boolean result = f.mkdirs();
                System.out.println("Attempting mkdirs for path: " + dirPath + " with result: " + result + " but does it exist? " + f.exists() + " and writable? " + f.canWrite());
            } catch (Exception e) {
                e.printStackTrace();
            }

            path.append('/');

            path.append(baseName);

            // Finds the first free numbered name: if Movies/clips/take.mp4 and take(1).mp4 both
            // exist, take(2).mp4 is chosen.
            if (new File(path.toString() + MP4_EXTENSION).exists()) {

                int i = 1;

                while (new File(path.toString() + "(" + i + ")" + MP4_EXTENSION).exists()) {

                    i++;
                }

                path.append('(');

                path.append(i);

                path.append(')');
            }

            path.append(MP4_EXTENSION);

            outputPath = path.toString();
        }

        Log.d(LOG_TAG, "Setting video output path to: " + outputPath);

        return outputPath;
    }
    protected boolean fileExists(String extension) {

        File file = new File(getFilePath(extension));

        return file.exists();
    }

    void writeAudio(byte[] data) {

        if (closed || audioDisabled) {

            return;
        }

        // The raw file is opened on first data, so a session with no audio leaves no .aac file.
        if (audioStream == null) {

            // Unless the video started first and chose the counter, skip existing raw files as
            // writeVideo does.
            while (videoStream == null && (fileExists(H264_EXTENSION) || fileExists(AAC_EXTENSION))) {

                fileCounter++;
            }

            try {

                audioStream = new FileOutputStream(new File(getFilePath(AAC_EXTENSION)));

                Log.d(LOG_TAG, "Created audio file to: " + getFilePath(AAC_EXTENSION));
            } catch (IOException e) {

                Log.e(LOG_TAG, "There was a problem creating an audio file output");

                e.printStackTrace();

                return;
            }
        }

        try {

            audioStream.write(data);

            // Counters grow only after a successful write, so a failed write does not count
            // against disk space.
            totalBytes += data.length;
            chunkBytes += data.length;
        } catch (IOException e) {

            Log.e(LOG_TAG, "There was a problem writing audio data");

            e.printStackTrace();
        }
    }

    void writeVideo(byte[] data, boolean isKeyFrame) {

        if (closed) {

            return;
        }

        // A failed check has already called stop(), which sets closed, so later frames return at
        // the first test.
        if (isKeyFrame && !checkDiskSpace()) {

            return;
        }

        if (videoStream == null) {

            // Advances the counter past any existing raw file with the same name, so leftovers
            // from earlier sessions are not overwritten. When audio came first, it has already
            // chosen the counter, and its file must not move the video to another one.
            while (audioStream == null && (fileExists(H264_EXTENSION) || fileExists(AAC_EXTENSION))) {

                fileCounter++;
            }

            // Starting video re-enables audio, so audio dropped before the first video frame can
            // resume once the video file exists.
            audioDisabled = false;

            try {

                videoStream = new FileOutputStream(new File(getFilePath(H264_EXTENSION)));

                Log.d(LOG_TAG, "Created video file to: " + getFilePath(H264_EXTENSION));
            } catch (IOException e) {

                Log.e(LOG_TAG, "There was a problem creating a video file output");

                e.printStackTrace();

                return;
            }
        }

        try {

            videoStream.write(data);

            totalBytes += data.length;
            chunkBytes += data.length;
        } catch (IOException e) {

            Log.e(LOG_TAG, "There was a problem writing video data");

            e.printStackTrace();
        }
    }

    public void stop() {

        if (closed) {

            return;
        }

        // Set first so that a repeat call, or a stop() reached from checkDiskSpace, returns at
        // once.
        closed = true;

        final boolean hasVideo = videoStream != null;
        final boolean hasAudio = audioStream != null;

        // Calling getOutputPath here fixes the MP4 name and creates its directories before the
        // build thread starts.
        Log.d(LOG_TAG, "Writing final file to " + getOutputPath() + "; with video? " + hasVideo + ", with audio?" + hasAudio + ", with size? " + totalBytes);

        if (!hasVideo && !hasAudio) {

            return;
        }

        try {

            if (hasVideo) {

                videoStream.close();

                videoStream = null;
            }

            if (hasAudio) {

                audioStream.close();

                audioStream = null;
            }
        } catch (IOException e) {

            e.printStackTrace();
        }

        // With nothing written, the closed raw files are left in place and no MP4 is built.
        if (totalBytes < 1) {
            return;
        }

        // Paths are taken now, while fileCounter still names this session's files.
        final String aacPath = hasAudio ? getFilePath(AAC_EXTENSION) : "";
        final String h264Path = hasVideo ? getFilePath(H264_EXTENSION) : "";

        Log.d(LOG_TAG, "Writing from: " + h264Path + ", " + aacPath);

        new Thread(new Runnable() {

            @Override
            public void run() {

                Movie movie = new Movie();

                try {

                    if (hasVideo) {
                        // Timescale is frameRate*100 with 100 ticks per frame, so 15 fps gives
                        // 1500 and each frame lasts 1/15 s.
                        H264TrackImpl videoTrack = new H264TrackImpl(
                                new FileDataSourceImpl(h264Path), "eng", frameRate * 100, 100);

                        videoTrack.getTrackMetaData().setMatrix(rotationMatrix);

                        movie.addTrack(videoTrack);
                    }

                    if (hasAudio) {

                        movie.addTrack(new AACTrackImpl(new FileDataSourceImpl(aacPath)));
                    }

                    Container container = new DefaultMp4Builder().build(movie);

                    String newPath = getOutputPath();

                    try (FileOutputStream containerStream = new FileOutputStream(new File(newPath))) {

                        container.writeContainer(containerStream.getChannel());
                    }

                    // Closing the tracks closes the data sources on the raw files.
                    for (Track track : movie.getTracks()) {

                        track.close();
                    }

                    Log.d(LOG_TAG, "File written");

                    // Raw files are deleted only after the MP4 was written; an IOException leaves
                    // them on disk.
                    if (hasVideo) {

                        new File(h264Path).delete();
                    }

                    if (hasAudio) {

                        new File(aacPath).delete();
                    }
                } catch (IOException e) {

                    Log.e(LOG_TAG, "There was a problem writing the file");

                    e.printStackTrace();
                }

                // Runs whether or not the build succeeded, and does nothing if scanning was
                // disabled.
                scanMedia();
            }

        }).start();
    }

    public void setOrientation(int orientation) {

        // Non-multiples of 90 keep the default ROTATE_180.
        if (orientation % 90 != 0) {
            // Options below assume 90 degree increments as CCW
            rotationMatrix = Matrix.ROTATE_180;
            return;
        }
        // Brings the angle into 0 to 360: -90 becomes 270 and maps to ROTATE_270, 450 becomes 90
        // and maps to ROTATE_90; 360 is left as is and takes the default.
        while (orientation < 0) {
            orientation += 360;
        }
        while (orientation > 360) {
            orientation -= 360;
        }
        // 90 and 270 map to the matching matrix, while 0 and 180 map to ROTATE_180 and ROTATE_0.
        switch (orientation) {
            case 90: {
                rotationMatrix = Matrix.ROTATE_90;
                break;
            }
            case 180: {
                rotationMatrix = Matrix.ROTATE_0;
                break;
            }
            case 270: {
                rotationMatrix = Matrix.ROTATE_270;
                break;
            }
            case 0:
            default: {
                rotationMatrix = Matrix.ROTATE_180;
                break;
            }
        }
    }

    /**
     * When false, scanMedia returns without scanning, for the remuxed file and for subclasses that
     * call it.
     */
    void enableScan(boolean enabled) {
        scanEnabled = enabled;
    }
}
