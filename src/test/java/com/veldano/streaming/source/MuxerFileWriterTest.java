package com.veldano.streaming.source;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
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
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;
import java.util.function.BiConsumer;

@RunWith(RobolectricTestRunner.class)
public class MuxerFileWriterTest {

    private static final MediaFormat VIDEO_FORMAT = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48);
    private static final MediaFormat AUDIO_FORMAT = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);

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
        writer.addVideoTrack(VIDEO_FORMAT, 90);
        writer.addAudioTrack(AUDIO_FORMAT);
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
        writer.addAudioTrack(AUDIO_FORMAT);
        write(writer::writeAudioSample, "a1");
        write(writer::writeAudioSample, "a2");
        writer.stop();
        RecordExample.awaitWriter(before);

        assertEquals("a1a2", recorded("Movies/take1"));
    }

    @Test
    public void aSampleTheMuxerRefusesIsDroppedAndTheRestIsWritten() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MuxerFileWriter writer = new MuxerFileWriter(context, "take1", true, true);
        writer.addVideoTrack(VIDEO_FORMAT, 0);
        write(writer::writeVideoSample, "v1");
        // Queued while the audio track has no index yet, so the muxer refuses it.
        write(writer::writeAudioSample, "a0");
        writer.addAudioTrack(AUDIO_FORMAT);
        write(writer::writeAudioSample, "a1");
        writer.stop();
        RecordExample.awaitWriter(before);

        assertEquals("v1a1", recorded("Movies/take1"));
    }

    /**
     * A MediaStore that creates the entry but cannot open it.
     */
    public static class UnopenableMediaStore extends MediaStoreProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            throw new FileNotFoundException(uri.toString());
        }
    }

    @Test
    public void withoutAMuxerTracksSamplesAndStopDoNothing() {
        Robolectric.setupContentProvider(UnopenableMediaStore.class, MediaStore.AUTHORITY);
        MuxerFileWriter writer = new MuxerFileWriter(context, "take1", true, true);
        writer.addVideoTrack(VIDEO_FORMAT, 0);
        writer.addAudioTrack(AUDIO_FORMAT);
        write(writer::writeVideoSample, "v1");
        writer.stop();
    }
}
