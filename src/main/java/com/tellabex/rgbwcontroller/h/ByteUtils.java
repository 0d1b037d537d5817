/*
 * Byte helpers for the LED protocol: hex formatting for logs, and five-byte frames that start with
 * 0x38, carry three data or random bytes, and end with a command code. randomBytes supplies filler
 * bytes and the device-check challenge, and checksum derives the byte the service expects as the
 * last byte of the device's reply.
 */
package com.tellabex.rgbwcontroller.h;

import java.util.Random;

/**
 * 字节工具类
 */
public class ByteUtils {

    /**
     * 将字节数组转成16进制表示
     */
    public static String toHexString(byte[] buffer) {
        StringBuilder sb = new StringBuilder("[");
        // Null or empty input gives null rather than "[]"; otherwise {0x0A, (byte) 0xFF} gives
        // "[0x0a, 0xff]", with the last ", " cut before the closing bracket.
        if (buffer != null && buffer.length > 0) {
            for (byte aBuffer : buffer) {
                String str = Integer.toHexString(aBuffer & 0xFF);
                sb.append("0x");
                if (str.length() < 2) {
                    sb.append(0);
                }
                sb.append(str);
                sb.append(", ");
            }
            sb.delete(sb.length() - 2, sb.length());
            sb.append("]");
            return (sb.toString());
        }
        return null;
    }

    /**
     * 按计算规则计算checksum
     */
    public static byte checksum(byte[] randomBytes) {
        // Needs at least three bytes. randomBytes[1] is sign-extended when negative, but the final
        // cast keeps only the low 8 bits. Example {0x01, 0x02, 0x40}: k = (0x02 & 0x53) | 0x02 =
        // 0x02, then ((0x40 >> 5) & 0x07) = 0x02, so the result is 0x02.
        int k = (randomBytes[0] << 1 & 0x53) | randomBytes[1];
        return (byte) (((randomBytes[2] >> 5) & 0x07) | k);
    }

    /**
     * 构建一个指令
     */
    public static byte[] buildPacket(byte b1, byte b2, byte b3, byte cmd) {
        // Same five-byte layout as buildFrame, with all three middle bytes given by the caller.
        return new byte[]{(byte) 0x38, b1, b2, b3, cmd};
    }

    /**
     * 构建一个指令的数据包
     */
    public static byte[] buildFrame(byte[] datas, byte cmd) {
        // Payload bytes overwrite random filler from the front; extra bytes past three are ignored
        // and null or empty payloads leave all three random. Example: datas {0x05} gives {0x38,
        // 0x05, r1, r2, cmd}.
        byte[] bs = new byte[5];
        byte[] result = randomBytes();
        if (datas != null) {
            //放入数据位
            if (datas.length == 1) {
                result[0] = datas[0];
            } else if (datas.length == 2) {
                result[0] = datas[0];
                result[1] = datas[1];
            } else if (datas.length >= 3) {
                result[0] = datas[0];
                result[1] = datas[1];
                result[2] = datas[2];
            }
        }
        bs[0] = (byte) 0x38;
        bs[1] = result[0];
        bs[2] = result[1];
        bs[3] = result[2];
        bs[4] = cmd;
        return bs;
    }

    /**
     * 生成3个字节长度的随机数组, 保证其中不含有0x38和0x83
     */
    public static byte[] randomBytes() {
        byte[] rnd = new byte[3];
        new Random().nextBytes(rnd);
        for (int i = 0; i < rnd.length; i++) {
            // 若为0x83或0x38则加一
            if ((rnd[i] & 0xFF) == 0x83 || rnd[i] == 0x38) {
                rnd[i] = (byte) (rnd[i] + 1);
            }
        }
        return rnd;
    }

}
