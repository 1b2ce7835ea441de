/*
 * Serializes the public WAV header fields, in RIFF order, into a byte array. The caller fills in
 * the numeric fields before calling getHeader.
 */
package sj.im.iron.data.bean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import sj.im.iron.utils.ByteUtils;

/**
 * WAV 文件头: the 44-byte RIFF/WAVE header for PCM data, all numbers little-endian.
 */
public class WaveHeader {

    public final char[] fileID = {'R', 'I', 'F', 'F'};
    public int fileLength;
    public final char[] wavTag = {'W', 'A', 'V', 'E'};
    public final char[] FmtHdrID = {'f', 'm', 't', ' '};
    public int FmtHdrLeth;
    public short FormatTag;
    public short Channels;
    public int SamplesPerSec;
    public int AvgBytesPerSec;
    public short BlockAlign;
    public short BitsPerSample;
    public final char[] DataHdrID = {'d', 'a', 't', 'a'};
    public int DataHdrLeth;

    public byte[] getHeader() throws IOException {
        // Four tags (16 bytes), five ints (20) and four shorts (8) add up to exactly 44 bytes.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(44);
        writeChars(bos, fileID);
        // Under the RIFF layout this is DataHdrLeth + 36, the number of bytes that follow this
        // field.
        writeInt(bos, fileLength);
        writeChars(bos, wavTag);
        writeChars(bos, FmtHdrID);
        writeInt(bos, FmtHdrLeth);
        writeShort(bos, FormatTag);
        writeShort(bos, Channels);
        writeInt(bos, SamplesPerSec);
        // Equals SamplesPerSec × BlockAlign; for example, 8000 Hz × 2 = 16000 for 16-bit mono.
        writeInt(bos, AvgBytesPerSec);
        writeShort(bos, BlockAlign);
        writeShort(bos, BitsPerSample);
        writeChars(bos, DataHdrID);
        writeInt(bos, DataHdrLeth);
        bos.flush();
        return bos.toByteArray();
    }

    private void writeShort(ByteArrayOutputStream bos, int s) {
        // Only the first two bytes of the converted value are written, which are its low 16 bits
        // when ByteUtils puts the least significant byte first.
        bos.write(ByteUtils.getBytes(s), 0, 2);
    }

    private void writeInt(ByteArrayOutputStream bos, int n) {
        bos.write(ByteUtils.getBytes(n), 0, 4);
    }

    private void writeChars(ByteArrayOutputStream bos, char[] id) {
        for (char c : id) {
            // write(int) keeps the low 8 bits, so each ASCII tag character becomes one byte.
            bos.write(c);
        }
    }
}
