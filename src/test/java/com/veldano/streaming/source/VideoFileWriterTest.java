package com.veldano.streaming.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.util.Matrix;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class VideoFileWriterTest {

    private static final String VIDEO = "src/test/resources/clip.h264";
    private static final String AUDIO = "src/test/resources/clip.aac";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void registerFreeSpace() {
        ShadowStatFs.registerStats(context.getFilesDir(), 10000, 10000, 10000);
    }

    private void record(VideoFileWriter writer, String video, String audio) throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        RecordExample.recordPayloads(writer, video, audio);
        writer.stop();
        RecordExample.awaitWriter(before);
    }

    private static List<String> handlers(Movie movie) {
        List<String> handlers = new ArrayList<>();
        for (Track track : movie.getTracks()) {
            handlers.add(track.getHandler() + ":" + track.getSamples().size());
        }
        return handlers;
    }

    @Test
    public void joinsVideoAndAudioIntoOneMp4AndScansIt() throws Exception {
        record(new VideoFileWriter(context, "/clips/take1.mp4", folder.getRoot().getPath()), VIDEO, AUDIO);

        File mp4 = new File(folder.getRoot(), "clips/take1.mp4");
        assertEquals(Arrays.asList("vide:15", "soun:45"), handlers(MovieCreator.build(mp4.getPath())));
        assertEquals(0, context.getFilesDir().list().length);
        assertEquals(Collections.singleton(mp4.getPath()), ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    public void setOrientationSetsTheVideoMatrix() throws Exception {
        VideoFileWriter writer = new VideoFileWriter(context, "take1", folder.getRoot().getPath());
        writer.setOrientation(90);
        record(writer, VIDEO, null);

        Movie movie = MovieCreator.build(new File(folder.getRoot(), "take1.mp4").getPath());
        assertEquals(Matrix.ROTATE_90, movie.getTracks().get(0).getTrackMetaData().getMatrix());
    }

    @Test
    public void existingMp4AndLeftoverRawFilesAdvanceTheCounters() throws Exception {
        assertTrue(new File(folder.getRoot(), "take1.mp4").createNewFile());
        File leftover = new File(context.getFilesDir(), "take1(0).h264");
        Files.write(leftover.toPath(), new byte[] { 1, 2, 3 });

        record(new VideoFileWriter(context, "take1.mp4", folder.getRoot().getPath()), VIDEO, null);

        assertEquals(Arrays.asList("vide:15"), handlers(MovieCreator.build(new File(folder.getRoot(), "take1(1).mp4").getPath())));
        assertEquals(3, leftover.length());
    }

    @Test
    public void audioBeforeTheFirstVideoJoinsItAndSkipsLeftoverRawFiles() throws Exception {
        File leftover = new File(context.getFilesDir(), "take1(0).h264");
        Files.write(leftover.toPath(), new byte[] { 1, 2, 3 });
        VideoFileWriter writer = new VideoFileWriter(context, "take1", folder.getRoot().getPath());
        writer.writeAudioPayload(RecordExample.group(false, RecordExample.adtsFrames(RecordExample.read(AUDIO)).get(0)));
        record(writer, VIDEO, AUDIO);

        assertEquals(Arrays.asList("vide:15", "soun:46"), handlers(MovieCreator.build(new File(folder.getRoot(), "take1.mp4").getPath())));
        assertEquals(3, leftover.length());
    }

    @Test
    public void stopsAtTheKeyframeWhereFreeSpaceLacksHeadroomForTheLargestChunk() throws Exception {
        // 4096 bytes free. At the third keyframe 2625 bytes are written, but the largest chunk, the
        // first group of pictures, was 1579 bytes: the writer stops there, and the audio that follows
        // is not written either.
        ShadowStatFs.registerStats(context.getFilesDir(), 1, 1, 1);
        VideoFileWriter writer = new VideoFileWriter(context, "take1", folder.getRoot().getPath());
        record(writer, VIDEO, AUDIO);

        assertEquals(2625, writer.totalBytes);
        assertEquals(Arrays.asList("vide:10"), handlers(MovieCreator.build(new File(folder.getRoot(), "take1.mp4").getPath())));
    }

    @Test
    public void enableScanFalseWritesTheFileWithoutScanningIt() throws Exception {
        VideoFileWriter writer = new VideoFileWriter(context, "take1", folder.getRoot().getPath());
        writer.enableScan(false);
        record(writer, null, AUDIO);

        assertEquals(Arrays.asList("soun:45"), handlers(MovieCreator.build(new File(folder.getRoot(), "take1.mp4").getPath())));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }
}
