/*
 * Builds and checks the lock's frames, passing all data as hex strings. PAPAM turns the password
 * into the long-term hash. auto proves knowledge of that hash with a random value from
 * randomNumHex. sessionKey mixes the hash, that same random value and the lock's dynamic value
 * into an AES-128 key, which command and parseResult then use. The random value must therefore be
 * kept between auto and sessionKey.
 */
package com.nations.nslocksdk;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Lock protocol. A frame is a 6-byte header (A5 5A, command type, 1 when the body is AES-128
 * encrypted, body length), the body, and a CRC-16 of header and plain body. Frames travel in
 * packets of at most 20 bytes: a 2-byte header (0x81 while more follow, 0x01 on the last, then the
 * packet index) and up to 18 bytes of the frame.
 */
public class BLECommandlAgorithm {
    private static final int PACKET_PAYLOAD = 18;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] hexStrToBytes(String hex) {
        // An odd-length string loses its last digit: "abc" gives the single byte 0xab. A non-hex
        // pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static String byte2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * 密码转为门锁密钥: SHA-1 of the password's bytes, in hex.
     */
    public static String PAPAM(String password) {
        return byte2hex(sha1(password.getBytes(StandardCharsets.UTF_8)));
    }

    public static String randomNumHex() {
        byte[] random = new byte[8];
        RANDOM.nextBytes(random);
        return byte2hex(random);
    }

    /**
     * Auth request: the op bytes, the app's random value and the proof of the key, the first 8
     * bytes of SHA-1(hash1 + random). The key itself is never sent.
     */
    public static List<String> auto(String hash1, int type, byte[] op, String randomHex) {
        byte[] random = hexStrToBytes(randomHex);
        // With a 40-digit hash1 the digest input is 20 + 8 = 28 bytes. With a one-byte op the body
        // is 1 + 8 + 8 = 17 bytes, which makes a 25-byte frame sent as two packets.
        byte[] proof = Arrays.copyOf(sha1(concat(hexStrToBytes(hash1), random)), 8);
        return packets(frame(type, concat(op, concat(random, proof)), null));
    }

    /**
     * Session key: the first 16 bytes of SHA-1(hash1 + random + dynamic), in hex.
     */
    public static String sessionKey(String hash1, String randomHex, String dynamic) {
        // The order hash1, random, dynamic must match the lock's; the 16-byte result is the
        // AES-128 key, 32 hex digits.
        byte[] seed = concat(hexStrToBytes(hash1), concat(hexStrToBytes(randomHex), hexStrToBytes(dynamic)));
        return byte2hex(Arrays.copyOf(sha1(seed), 16));
    }

    /**
     * Command: the op bytes and the hex parameter, encrypted with the session key (plain when the
     * key is null).
     */
    public static List<String> command(int type, byte[] op, String papam, String sessionKey) {
        byte[] body = papam == null || papam.isEmpty() ? op : concat(op, hexStrToBytes(papam));
        return packets(frame(type, body, sessionKey));
    }

    /**
     * Checks a joined frame and returns its plain body in lower-case hex, or null when the length,
     * the key or the CRC does not check out.
     */
    public static String parseResult(String frameHex, String sessionKey) {
        try {
            byte[] frame = hexStrToBytes(frameHex);
            // A frame under 6 bytes throws here and is caught below as null.
            int length = ((frame[4] & 0xff) << 8) | (frame[5] & 0xff);
            // The total must be exact, so a short frame or trailing bytes give null; the type byte
            // is not checked.
            if (frame[0] != (byte) 0xA5 || frame[1] != 0x5A || frame.length != 6 + length + 2) {
                return null;
            }
            byte[] body = Arrays.copyOfRange(frame, 6, 6 + length);
            if (frame[3] == 1) {
                // A wrong or null key usually fails here and returns null through the catch; if
                // the padding happens to pass, the CRC over the decrypted body still rejects it.
                body = aes(Cipher.DECRYPT_MODE, body, sessionKey);
            }
            int crc = crc16(concat(Arrays.copyOf(frame, 6), body));
            if ((frame[frame.length - 2] & 0xff) != crc >> 8 || (frame[frame.length - 1] & 0xff) != (crc & 0xff)) {
                return null;
            }
            return byte2hex(body);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] frame(int type, byte[] plain, String sessionKey) {
        // PKCS5 padding rounds up to the next multiple of 16 and adds a whole block when already
        // aligned: 3 plain bytes become 16, and 16 become 32.
        byte[] body = sessionKey == null ? plain : aes(Cipher.ENCRYPT_MODE, plain, sessionKey);
        byte[] header = {(byte) 0xA5, 0x5A, (byte) type, (byte) (sessionKey == null ? 0 : 1),
                (byte) (body.length >> 8), (byte) body.length};
        // The CRC covers the plain body, not the ciphertext, so parseResult can check it only
        // after decrypting.
        int crc = crc16(concat(header, plain));
        return concat(concat(header, body), new byte[]{(byte) (crc >> 8), (byte) crc});
    }

    private static List<String> packets(byte[] frame) {
        List<String> list = new ArrayList<>();
        for (int start = 0, index = 0; start < frame.length; start += PACKET_PAYLOAD, index++) {
            int end = Math.min(start + PACKET_PAYLOAD, frame.length);
            // For a 25-byte frame, packet 0 is 81 00 plus bytes 0-17 and packet 1 is 01 01 plus
            // bytes 18-24; a full packet is 20 bytes, or 40 hex digits.
            byte[] head = {(byte) (end < frame.length ? 0x81 : 0x01), (byte) index};
            list.add(byte2hex(concat(head, Arrays.copyOfRange(frame, start, end))));
        }
        return list;
    }

    private static byte[] aes(int mode, byte[] data, String sessionKey) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(hexStrToBytes(sessionKey), "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            // A bad key length, bad padding or a null key ends here; parseResult turns this into
            // null, while command lets it propagate.
            throw new IllegalStateException(e);
        }
    }

    /**
     * CRC-16/CCITT-FALSE.
     */
    private static int crc16(byte[] data) {
        // The CRC starts at 0xFFFF, uses polynomial 0x1021, takes bits most significant first and
        // applies no final XOR; the ASCII bytes of "123456789" give 0x29B1.
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }

    private static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
