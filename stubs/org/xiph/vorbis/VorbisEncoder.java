// Plain stand-in (stubs/) for an Ogg Vorbis encoder, which no package registry reached here
// serves: it does not encode Vorbis. It writes the 16-bit samples it is given to the stream,
// little-endian, so that an .ogg recording runs and its length follows the time recorded.
package org.xiph.vorbis;

import java.io.IOException;
import java.io.OutputStream;

public class VorbisEncoder {
    private final OutputStream out;

    /**
     * Ignores samplingRate, channels and quality, which a real Vorbis encoder shapes its output
     * by.
     */
    public VorbisEncoder(OutputStream out, int samplingRate, int channels, int quality) {
        this.out = out;
    }

    public void encode(short[] pcm, int length) throws IOException {
        byte[] bytes = new byte[length * 2];
        for (int i = 0; i < length; i++) {
            bytes[2 * i] = (byte) pcm[i];
            bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        out.write(bytes);
    }

    public void close() throws IOException {
        out.flush();
    }
}
