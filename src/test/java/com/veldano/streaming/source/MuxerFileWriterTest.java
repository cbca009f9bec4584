package com.veldano.streaming.source;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Environment;
import android.provider.MediaStore;

import com.veldano.streaming.stubs.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;
import java.util.function.BiConsumer;

@RunWith(RobolectricTestRunner.class)
public class MuxerFileWriterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ByteBuffer codecBuffer = ByteBuffer.allocate(16);
    private long time = 0;

    @Before
    public void registerMediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Writes text from offset 2 of the codec buffer, then overwrites the buffer, as the codec does
     * once it has it back.
     */
    private void write(BiConsumer<ByteBuffer, MediaCodec.BufferInfo> sampleWriter, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        codecBuffer.clear();
        codecBuffer.position(2);
        codecBuffer.put(bytes);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(2, bytes.length, time += 1000, 0);
        sampleWriter.accept(codecBuffer, info);
        codecBuffer.clear();
        codecBuffer.put(new byte[16]);
    }

    private static String recorded(String path) throws Exception {
        return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), path).toPath()), StandardCharsets.US_ASCII);
    }

    @Test
    public void writesQueuedSamplesInOrderFromTheFirstVideoSample() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MuxerFileWriter writer = new MuxerFileWriter(context, "clips/take1", true, true);
        writer.addVideoTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48), 90);
        writer.addAudioTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1));
        write(writer::writeAudioSample, "early");
        write(writer::writeVideoSample, "v1");
        write(writer::writeAudioSample, "a1");
        write(writer::writeVideoSample, "v2");
        writer.stop();
        RecordExample.awaitWriter(before);

        assertEquals("v1a1v2", recorded("Movies/clips/take1"));
        assertEquals(Collections.singleton(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath() + "/1"),
                ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    public void audioOnlyStartsWithItsTrackAndWritesFromTheFirstSample() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MuxerFileWriter writer = new MuxerFileWriter(context, "take1", true, false);
        writer.addAudioTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1));
        write(writer::writeAudioSample, "a1");
        write(writer::writeAudioSample, "a2");
        writer.stop();
        RecordExample.awaitWriter(before);

        assertEquals("a1a2", recorded("Movies/take1"));
    }
}
