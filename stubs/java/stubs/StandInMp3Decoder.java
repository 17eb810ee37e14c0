package stubs;

import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

/**
 * Stand-in for the device's MP3 decoder, which Robolectric has none of: each MPEG audio frame
 * comes out as 16-bit PCM silence of the frame's length (1152 or 576 samples per channel), so the
 * player renders tracks and streams for their real duration.
 */
public final class StandInMp3Decoder {

    private static final int OUTPUT_SIZE = 1152 * 2 * 2;

    private StandInMp3Decoder() {
    }

    /** Registers the decoder for this test; Robolectric clears codecs between tests. */
    public static void install() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("stand-in.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build())
                .build());
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG,
                new ShadowMediaCodec.CodecConfig(8192, OUTPUT_SIZE, StandInMp3Decoder::decode));
    }

    private static void decode(ByteBuffer in, ByteBuffer out) {
        if (in.remaining() < 4) return;
        int start = in.position();
        boolean mpeg1 = (in.get(start + 1) & 0x18) == 0x18;
        boolean mono = ((in.get(start + 3) >> 6) & 3) == 3;
        int bytes = (mpeg1 ? 1152 : 576) * (mono ? 1 : 2) * 2;
        in.position(in.limit());
        out.put(new byte[Math.min(bytes, out.remaining())]);
    }
}
