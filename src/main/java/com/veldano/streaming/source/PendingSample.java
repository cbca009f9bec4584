package com.veldano.streaming.source;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * A sample queued for the muxer. It keeps its own copy of the sample's bytes and BufferInfo, as the
 * caller hands the codec buffer back once the write call returns.
 */
class PendingSample {

    final ByteBuffer buffer;
    final MediaCodec.BufferInfo bufferInfo;
    final int trackIndex;

    PendingSample(ByteBuffer source, MediaCodec.BufferInfo info, int trackIndex) {
        ByteBuffer view = source.duplicate();
        view.limit(info.offset + info.size);
        view.position(info.offset);
        buffer = ByteBuffer.allocate(info.size);
        buffer.put(view);
        buffer.flip();
        bufferInfo = new MediaCodec.BufferInfo();
        bufferInfo.set(0, info.size, info.presentationTimeUs, info.flags);
        this.trackIndex = trackIndex;
    }
}
