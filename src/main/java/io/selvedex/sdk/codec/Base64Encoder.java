/*
 * Encodes a string's bytes as standard Base64, using the platform default charset. The static
 * block builds the 64-character alphabet once, plus an inverse table. Each group of three bytes
 * becomes four characters, and the tail is padded with '='.
 */
package io.selvedex.sdk.codec;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;

public class Base64Encoder {
    public static char[] encodeTable = new char[0x40];

    public static byte[] decodeTable;

    static {
        char c;

        int k;

        for (k = 0, c = 'A'; c <= 'Z'; ++c)
            encodeTable[k++] = c;
        for (c = 'a'; c <= 'z'; ++c)
            encodeTable[k++] = c;
        for (c = '0'; c <= '9'; ++c)
            encodeTable[k++] = c;

        encodeTable[k++] = '+';
        encodeTable[k++] = '/';

        decodeTable = new byte[0x80];

        // Characters outside the alphabet map to -1; the inverse table is indexed by ASCII code
        // 0–127.
        Arrays.fill(decodeTable, (byte) -1);
        for (k = 0; k < 0x40; k++)
            decodeTable[encodeTable[k]] = (byte) k;
    }

    // Base64-encodes the bytes of the given string; null or empty gives ""
    public static String encode(String str) {
        String encoded;
        if(CommonUtils.isNullOrEmpty(str)) {
            encoded = "";
        }
        else{
            byte[] data = str.getBytes();

            int size = data.length;
            // The output is rounded up to whole groups: 2 bytes give ((2+2)/3)*4 = 4 chars.
            char[] ar = new char[((size + 2) / 3) * 4];
            int a = 0;
            int i = 0;
            while (i < size) {
                byte b0 = data[i++];
                byte b1 = (i < size) ? data[i++] : 0;
                byte b2 = (i < size) ? data[i++] : 0;

                int mask = 0x3F;
                ar[a++] = encodeTable[(b0 >> 2) & mask];
                // & 0xFF stops a negative byte's sign extension from setting bits that belong to
                // the previous byte.
                ar[a++] = encodeTable[((b0 << 4) | ((b1 & 0xFF) >> 4)) & mask];
                ar[a++] = encodeTable[((b1 << 2) | ((b2 & 0xFF) >> 6)) & mask];
                ar[a++] = encodeTable[b2 & mask];
            }

            // Missing bytes were zero-filled, so the last one or two chars are overwritten, and
            // case 1 falls through to write two. For example, "Ma" first yields "TWEA", and that
            // becomes "TWE=".
            switch (size % 3) {
                case 1:
                    ar[--a] = '=';
                case 2:
                    ar[--a] = '=';
            }

            encoded = new String(ar);
        }

        return encoded;
    }
}
