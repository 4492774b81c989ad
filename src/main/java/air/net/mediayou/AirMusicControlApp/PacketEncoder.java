/*
 * Builds a sequence of integer tokens that carries an access code and a credential, framed with
 * lengths and CRC-8 checks. The constructor does all the work. Values shorter than 16 bytes are
 * first AES/CBC-encrypted, hex-encoded and converted to Base64. Then five rounds each emit a fixed
 * preamble, a header repeated 20 times, and 15 copies of the length tokens followed by the payload
 * in indexed 4-byte chunks. Header and length tokens carry one nibble each, with the field marked
 * by the upper bits (0x00 to 0x70); chunk CRC and index tokens are 0x80 and up, and payload bytes
 * are 0x100 and up. getOutput returns only the filled prefix.
 */
package air.net.mediayou.AirMusicControlApp;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PacketEncoder {
    /**
     * Fixed 32768-slot buffer. For example, a 50-byte payload needs 5 × (200 + 80 + 15 × (4 + 50 +
     * 2 × 13)) = 7400 tokens. Going past the end throws inside the constructor's try, which leaves
     * the tokens written up to that point.
     */
    private int[] output;
    private int outputLength;
    /**
     * A random char from 0 to 126, so it encodes as one byte; it sits between code and credential
     * in every payload copy and is counted as the "+ 1" in the header length.
     */
    private char salt;


    public PacketEncoder(String credential, String accessCode) {
        this.outputLength = 0;
        this.output = new int[32768];
        this.salt = (char)new Random().nextInt(127);

        try {
            String cred = credential;
            String code = accessCode;
            // Short values are encrypted and replaced by their Base64 form
            if (cred.getBytes().length < 16) {
                // Length is measured in default-charset bytes. The value is zero-padded to 16
                // bytes, PKCS7 makes it 32 cipher bytes, toHex keeps 32 hex characters (16 bytes),
                // and hexToBase64 turns those into 24 characters.
                cred = hexToBase64(encryptToHex(padTo16(cred), "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER"));
            }
            if (code.getBytes().length < 16) {
                code = hexToBase64(encryptToHex(padTo16(code), "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER"));
            }
            // The header is emitted once per round (repeated 20 times inside emitHeader), while
            // the length tokens and payload chunks repeat 15 times within each round.
            int outerReps = 5;
            while (outerReps-- > 0) {
                emitPreamble();
                emitHeader(cred, code);
                for (int blockIdx = 0; blockIdx < 15; blockIdx++) {
                    emitLength(code);
                    String payload = code + this.salt + cred;
                    byte[] buf = new byte[4];
                    int pos = 0;
                    // Full 4-byte chunks are indexed from 0, and any remainder goes out as one
                    // shorter chunk with the next index. For example, 29 bytes give chunks 0 to 6
                    // of 4 bytes and chunk 7 of 1 byte.
                    int totalLen = payload.getBytes().length / 4;
                    while (pos < totalLen) {
                        System.arraycopy(payload.getBytes(), pos * 4, buf, 0, 4);
                        emitChunk(pos, buf);
                        pos++;
                    }
                    int remainder = payload.getBytes().length % 4;
                    if (remainder != 0) {
                        byte[] tail = new byte[remainder];
                        System.arraycopy(payload.getBytes(), pos * 4, tail, 0, remainder);
                        emitChunk(pos, tail);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * CRC-8 of the string's default-charset bytes; it is called only for the credential in the
     * header.
     */
    private int checksum(String str) {
        return crc8(str.getBytes());
    }

    // CRC-8 with the reflected polynomial 0x8C
    private int crc8(byte[] data) {
        int crc = 0;
        int len = data.length;
        int offset = 0;
        while (len-- > 0) {
            byte b = data[offset++];
            for (int i = 8; i != 0; --i) {
                // Each step takes the low bit of data XOR CRC, shifts the CRC right, and XORs in
                // the polynomial when that bit was 1. The & 0xFF masks keep the byte arithmetic
                // unsigned. The start value is 0 with no final XOR, so empty input gives 0.
                byte mix = (byte) (((byte) (((b & 0xFF) ^ (crc & 0xFF)) & 0xFF)) & 1);
                crc = (byte) ((crc & 0xFF) >>> 1);
                if ((mix & 0xFF) != 0) {
                    crc = (byte) ((crc & 0xFF) ^ 0x8C);
                }
                b = (byte) ((b & 0xFF) >>> 1);
            }
        }
        return crc & 0xFF;
    }

    /**
     * Parses two hex characters per byte, then maps every 3 bytes to 4 characters of the standard
     * Base64 alphabet. A final 1 or 2 bytes are zero-filled, emit bufCount + 1 characters and are
     * padded with "="; for example, "4D61" gives "TWE=". An odd trailing digit is ignored, and a
     * non-hex pair throws before any output, so the result is "".
     */
    private static String hexToBase64(String hex) {
        StringBuilder b64Builder = new StringBuilder();
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        try {
            byte[] raw = new byte[hex.length() / 2];
            for (int hi = 0; hi < hex.length() / 2; hi++) {
                raw[hi] = (byte) Integer.parseInt(hex.substring(hi * 2, hi * 2 + 2), 16);
            }
            int remaining = raw.length;
            int idx = 0;
            int bufCount = 0;
            byte[] groups;
            byte[] sextets;
            groups = new byte[3];
            sextets = new byte[4];
            while (remaining-- > 0) {
                groups[bufCount++] = raw[idx++];
                if (bufCount == 3) {
                    sextets[0] = (byte)((groups[0] & 0xFC) >> 2);
                    sextets[1] = (byte)(((groups[0] & 3) << 4) + ((groups[1] & 0xF0) >> 4));
                    sextets[2] = (byte)(((groups[1] & 0xF) << 2) + ((groups[2] & 0xC0) >> 6));
                    sextets[3] = (byte)(groups[2] & 0x3F);
                    int k = 0;
                    while (k < 4) {
                        b64Builder.append(alphabet.charAt(sextets[k]));
                        k++;
                    }
                    bufCount = 0;
                }
            }
            if (bufCount > 0) {
                int fill = bufCount;
                while (fill < 3) {
                    groups[fill] = 0;
                    fill++;
                }
                sextets[0] = (byte)((groups[0] & 0xFC) >> 2);
                sextets[1] = (byte)(((groups[0] & 3) << 4) + ((groups[1] & 0xF0) >> 4));
                sextets[2] = (byte)(((groups[1] & 0xF) << 2) + ((groups[2] & 0xC0) >> 6));
                sextets[3] = (byte)(groups[2] & 0x3F);
                for (int m = 0; m < bufCount + 1; m++) {
                    b64Builder.append(alphabet.charAt(sextets[m]));
                }
                while (bufCount++ < 3) {
                    b64Builder.append('=');
                }
            }
        } catch (Exception e) {
        }
        return b64Builder.toString();
    }


    /**
     * Appends zero bytes until the default-charset encoding reaches 16 bytes, then decodes it back
     * to a String; input that is already 16 bytes or longer keeps its content. Returns "" if
     * writing throws.
     */
    private static String padTo16(String s) {
        String result = "";
        try {
            byte[] input = s.getBytes();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(input);
            while (baos.toByteArray().length < 16) {
                baos.write(0);
            }
            result = baos.toString();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * No bounds check beyond the array's own, so the 32769th token throws.
     */
    private void emit(int value) {
        this.output[this.outputLength++] = value;
    }

    // Upper-case hex of the input, cut to its first 32 characters
    private static String toHex(byte[] arr) {
        String result = "";
        try {
            StringBuilder hexBuilder = new StringBuilder(arr.length * 2);
            for (byte b : arr) {
                String hs = Integer.toHexString(b & 0xFF);
                if (hs.length() == 1) hexBuilder.append("0");
                hexBuilder.append(hs);
            }

            result = hexBuilder.toString();
            result = result.toUpperCase();
            byte[] b = result.getBytes();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int i = 0;
            byte[] ab = baos.toByteArray();
            // Copies bytes until 32 are written. Input under 16 bytes runs b[i] past its end, and
            // the catch then returns the full upper-case hex; null input fails earlier and returns
            // "".
            while (ab.length < 32) {
                baos.write(b[i]);
                ab = baos.toByteArray();
                i++;
            }
            result = baos.toString();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Takes the given string and appends the character "0" until it is 16 characters long, cutting
     * anything longer to 16; for example, "abc" becomes "abc0000000000000" and null becomes
     * sixteen "0"s. Characters are counted before UTF-8 encoding, so non-ASCII text gives more
     * than 16 bytes.
     */
    private static IvParameterSpec makeIv(String ivString) {
        String ivD = ivString;
        if (null == ivD) ivD = "";

        StringBuilder sb = new StringBuilder(16);

        while (sb.length() < 16) {
            sb.append(ivD);
            ivD = "0";
        }

        if (sb.length() > 16) {
            sb.setLength(16);
        }

        byte[] bytes = null;
        try {
            bytes = sb.toString().getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        IvParameterSpec iV = new IvParameterSpec(bytes);
        return iV;
    }

    /**
     * Shaped like makeIv: sb.append(0) appends the character '0', and the string is cut to 16
     * characters, which gives a 128-bit AES key when all characters are ASCII.
     */
    private static SecretKeySpec makeKey(String keyTemp) {
        String key = keyTemp;
        if (null == key) key = "";

        StringBuilder sb = new StringBuilder(16);
        sb.append(key);

        while (sb.length() < 16) sb.append(0);

        if (sb.length() > 16) {
            sb.setLength(16);
        }

        byte[] bytes = null;
        try {
            bytes = sb.toString().getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        SecretKeySpec skS = new SecretKeySpec(bytes, "AES");
        return skS;
    }

    /**
     * Encrypts the UTF-8 bytes, then hex-encodes and truncates them through toHex. If encryption
     * fails, encrypt returns null, toHex returns "", and the caller's Base64 step also yields "".
     */
    public static String encryptToHex(String arg, String keyTemp, String iVTemp) {
        byte[] bytes = null;
        try {
            bytes = arg.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toHex(encrypt(bytes, keyTemp, iVTemp));
    }

    /**
     * PKCS7 always adds padding, so a 16-byte input becomes 32 cipher bytes; any failure is
     * printed and yields null.
     */
    private static byte[] encrypt(byte[] data, String keyArg, String ivArg) {
        byte[] result = null;
        try {
            SecretKeySpec skS = makeKey(keyArg);
            IvParameterSpec iV = makeIv(ivArg);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skS, iV);
            result = cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Tokens 1, 2, 3 and 4 repeated fifty times, 200 tokens that open each round.
     */
    private void emitPreamble() {
        for (int block = 0; block < 50; block++) {
            for (int token = 1; token <= 4; token++) {
                emit(token);
            }
        }
    }

    /**
     * Only the low 8 bits of the total length are sent. The high nibble goes out as is, except 0,
     * which becomes 8; the low nibble is tagged 0x10. For example, a total of 25 (0x19) gives
     * 0x01, 0x19, and a total of 9 gives 0x08, 0x19. The credential CRC nibbles are tagged 0x20
     * and 0x30, and all four tokens repeat 20 times.
     */
    private void emitHeader(String credential, String code) {
        int totalLength = credential.getBytes().length + code.getBytes().length + 1;
        int[] hdr = new int[4];
        hdr[0] = (byte) (((totalLength & 0xFF) >>> 4) & 0xF);
        if (hdr[0] == 0) {
            hdr[0] = 8;
        }
        hdr[1] = (byte) ((totalLength & 0xF) | 0x10);
        int checksumVal = checksum(credential);
        hdr[2] = (byte) ((((checksumVal & 0xFF) >>> 4) & 0xF) | 0x20);
        hdr[3] = (byte) ((checksumVal & 0xF) | 0x30);
        for (int block = 0; block < 20; block++) {
            for (int i = 0; i < 4; i++) {
                emit(hdr[i]);
            }
        }
    }

    /**
     * The code length nibbles are tagged 0x40 and 0x50, and the CRC-8 of the single length byte is
     * tagged 0x60 and 0x70; for example, a 24-byte code starts with 0x41, 0x58.
     */
    private void emitLength(String code) {
        int codeLength = code.getBytes().length;
        int[] lenIds = new int[4];
        lenIds[0] = (byte) (((codeLength & 0xFF) >>> 4) & 0xF | 0x40);
        lenIds[1] = (byte) ((codeLength & 0xF) | 0x50);
        int lenCrc = crc8(new byte[] { (byte) codeLength });
        lenIds[2] = (byte) (((lenCrc & 0xFF) >>> 4 & 0xF) | 0x60);
        lenIds[3] = (byte) ((lenCrc & 0xF) | 0x70);
        for (int i = 0; i < 4; i++) {
            emit(lenIds[i]);
        }
    }

    /**
     * The CRC-8 covers the index byte followed by the data and is tagged 0x80. Then comes the
     * index tagged 0x80, then each data byte as its unsigned value plus 0x100.
     */
    private void emitChunk(int chunkIndex, byte[] chunkData) {
        byte[] signed = new byte[chunkData.length + 1];
        signed[0] = (byte) ((chunkIndex & 0xFF) & 0xFF);
        System.arraycopy(chunkData, 0, signed, 1, chunkData.length);

        emit(crc8(signed) | 0x80);
        emit(chunkIndex | 0x80);
        for (byte b : chunkData) {
            emit((b & 0xFF) | 0x100);
        }
    }

    /**
     * Returns a copy of the written tokens only, so callers cannot change the buffer.
     */
    public int[] getOutput() {
        return Arrays.copyOf(this.output, this.outputLength);
    }

    public char getSalt() {
        return this.salt;
    }
}
