package air.net.mediayou.AirMusicControlApp;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into an uncompressed WAV file (16-bit mono PCM), for the intercom
 * message. Used in the order create, setOutputPath, prepare, start, then stop, release, reset.
 */
class AudioRecorder {
    private static final int SAMPLE_RATE = 22050;
    private static final int HEADER_SIZE = 44;

    private AudioRecord audioRecord;
    private RandomAccessFile output;
    private String outputPath;
    private Thread readThread;
    private volatile boolean recording;
    private int dataSize;

    private AudioRecorder() {
    }

    /**
     * Only the uncompressed form is offered, so compressed must be false.
     */
    static AudioRecorder create(boolean compressed) {
        if (compressed) {
            throw new IllegalArgumentException("Only uncompressed WAV recording is available");
        }
        return new AudioRecorder();
    }

    void setOutputPath(String path) {
        outputPath = path;
    }

    /**
     * Opens the microphone and the output file, and writes a header for an empty recording.
     */
    void prepare() {
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try {
            output = new RandomAccessFile(outputPath, "rw");
            output.setLength(0);
            dataSize = 0;
            writeHeader();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + outputPath, e);
        }
    }

    /**
     * Starts reading the microphone on its own thread; the samples go straight after the header.
     */
    void start() {
        audioRecord.startRecording();
        recording = true;
        readThread = new Thread(() -> {
            byte[] buffer = new byte[SAMPLE_RATE / 5];
            while (recording) {
                int count = audioRecord.read(buffer, 0, buffer.length);
                if (count > 0) {
                    try {
                        output.write(buffer, 0, count);
                        dataSize += count;
                    } catch (IOException e) {
                        recording = false;
                    }
                }
            }
        });
        readThread.start();
    }

    /**
     * Stops reading, writes the final sizes into the header and closes the file.
     */
    void stop() {
        recording = false;
        try {
            if (readThread != null) {
                readThread.join();
            }
            audioRecord.stop();
            writeHeader();
            output.close();
        } catch (InterruptedException | IOException e) {
            throw new IllegalStateException("Cannot finish " + outputPath, e);
        }
    }

    void release() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Forgets the last recording, so the recorder can be prepared again.
     */
    void reset() {
        outputPath = null;
        output = null;
        readThread = null;
        dataSize = 0;
    }

    /**
     * The 44-byte RIFF/WAVE header of 16-bit mono PCM, little-endian, for dataSize bytes of samples.
     */
    private void writeHeader() throws IOException {
        int byteRate = SAMPLE_RATE * 2;
        byte[] header = new byte[HEADER_SIZE];
        putAscii(header, 0, "RIFF");
        putInt(header, 4, 36 + dataSize);
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        putInt(header, 16, 16);
        putShort(header, 20, 1);
        putShort(header, 22, 1);
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, byteRate);
        putShort(header, 32, 2);
        putShort(header, 34, 16);
        putAscii(header, 36, "data");
        putInt(header, 40, dataSize);
        long position = output.getFilePointer();
        output.seek(0);
        output.write(header);
        output.seek(Math.max(position, HEADER_SIZE));
    }

    private static void putAscii(byte[] target, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            target[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] target, int offset, int value) {
        putShort(target, offset, value & 0xFFFF);
        putShort(target, offset + 2, value >>> 16);
    }

    private static void putShort(byte[] target, int offset, int value) {
        target[offset] = (byte) (value & 0xFF);
        target[offset + 1] = (byte) ((value >>> 8) & 0xFF);
    }
}
