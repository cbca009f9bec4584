package com.veldano.streaming.media;

import java.util.List;

/**
 * Receives the encoded stream. Its packet classes carry the bytes that the writers store.
 */
public interface IDataSink {

    /**
     * One encoded packet.
     */
    class PacketData {

        public byte[] outData;

        public PacketData(byte[] outData) {
            this.outData = outData;
        }
    }

    /**
     * The packets of one frame, in order.
     */
    class PacketDataGroup {

        public List<PacketData> packets;

        private final boolean keyFrame;

        public PacketDataGroup(List<PacketData> packets, boolean keyFrame) {
            this.packets = packets;
            this.keyFrame = keyFrame;
        }

        public boolean isKeyFrame() {
            return keyFrame;
        }
    }
}
