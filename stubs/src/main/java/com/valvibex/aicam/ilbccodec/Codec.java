// Stand-in for the native iLBC voice codec the app's push-to-talk encodes with. It is a plain
// speech codec written here: the 16 kHz 16-bit mono PCM is halved to 8 kHz (two samples averaged)
// and each sample is written as one G.711 mu-law byte, so 4 input bytes give 1 output byte. The
// camera stand-in (stubs.camera) decodes the same bytes.
package com.valvibex.aicam.ilbccodec;

public class Codec {
    private static final Codec INSTANCE = new Codec();

    private Codec() {
    }

    public static Codec instance() {
        return INSTANCE;
    }

    /**
     * Encodes len bytes of little-endian 16-bit PCM from pcm[off] into out and returns how many
     * bytes were written (len / 4, capped by the room in out). A negative len (a failed read)
     * writes nothing.
     */
    public int encode(byte[] pcm, int off, int len, byte[] out) {
        if (len <= 0) return 0;
        int count = Math.min(len / 4, out.length);
        for (int i = 0; i < count; i++) {
            int p = off + i * 4;
            int s1 = (short) ((pcm[p] & 0xff) | (pcm[p + 1] << 8));
            int s2 = (short) ((pcm[p + 2] & 0xff) | (pcm[p + 3] << 8));
            out[i] = linearToMuLaw((s1 + s2) / 2);
        }
        return count;
    }

    private static byte linearToMuLaw(int sample) {
        final int bias = 0x84;
        final int clip = 32635;
        int sign = (sample >> 8) & 0x80;
        if (sign != 0) sample = -sample;
        if (sample > clip) sample = clip;
        sample += bias;
        int exponent = 7;
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (sample >> (exponent + 3)) & 0x0f;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }
}
