package org.melnolin.utilities;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility class that can convert to and from Java primative types into byte arrays.
 * 
 */

public class ByteUtil {

    /* CHECKSTYLE:OFF */
    /**
     * Convert a byte to a byte array.
     * 
     * @param n
     *            the byte to convert
     * @return the byte in byte array form
     */
    public static byte[] toByta(final byte n) {
        return new byte[] { n };
    }

    /**
     * Convert a short to a byte array.
     * 
     * @param n
     *            the short to convert
     * @return the short in byte array form
     */
    public static byte[] toByta(final short n) {
        byte[] a = new byte[2];
        // Big-endian, high byte first, so 0x1234 becomes {0x12, 0x34}.
        a[0] = (byte) ((n >> 8) & 0xFF);
        a[1] = (byte) ((n >> 0) & 0xFF);
        return a;
    }

    /**
     * Convert a short array to a byte array.
     * 
     * @param na
     *            the short array to convert
     * @return the short(s) in byte array form, or null for null input
     */
    public static byte[] toByta(final short[] na) {
        if (na == null) {
            return null;
        }
        // Each short occupies 2 bytes at offset i * 2, and an empty input gives an empty array.
        byte[] ba = new byte[na.length * 2];
        for (int i = 0; i < na.length; i++) {
            System.arraycopy(toByta(na[i]), 0, ba, i * 2, 2);
        }
        return ba;
    }

    /**
     * Convert a char to a byte array.
     * 
     * @param n
     *            the char to convert
     * @return the char in byte array form
     */
    public static byte[] toByta(final char n) {
        byte[] a = new byte[2];
        a[0] = (byte) ((n >> 8) & 0xFF);
        a[1] = (byte) ((n >> 0) & 0xFF);
        return a;
    }

    /**
     * Convert a char array to a byte array.
     * 
     * @param na
     *            the char array to convert
     * @return the char(s) in byte array form, or null for null input
     */
    public static byte[] toByta(final char[] na) {
        if (na == null) {
            return null;
        }
        byte[] ba = new byte[na.length * 2];
        for (int i = 0; i < na.length; i++) {
            System.arraycopy(toByta(na[i]), 0, ba, i * 2, 2);
        }
        return ba;
    }

    /**
     * Convert an int to a byte array.
     * 
     * @param n
     *            the int to convert
     * @return the int in byte array form
     */
    public static byte[] toByta(final int n) {
        byte[] a = new byte[4];
        // Big-endian, high byte first, so 258 becomes {00, 00, 01, 02}.
        a[0] = (byte) ((n >> 24) & 0xFF);
        a[1] = (byte) ((n >> 16) & 0xFF);
        a[2] = (byte) ((n >> 8) & 0xFF);
        a[3] = (byte) ((n >> 0) & 0xFF);
        return a;
    }

    /**
     * Convert an int array to a byte array.
     * 
     * @param na
     *            the int array to convert
     * @return the int(s) in byte array form, or null for null input
     */
    public static byte[] toByta(final int[] na) {
        if (na == null) {
            return null;
        }
        byte[] ba = new byte[na.length * 4];
        for (int i = 0; i < na.length; i++) {
            System.arraycopy(toByta(na[i]), 0, ba, i * 4, 4);
        }
        return ba;
    }

    /**
     * Convert a long to a byte array.
     * 
     * @param n
     *            the long to convert
     * @return the long in byte array form
     */
    public static byte[] toByta(final long n) {
        byte[] a = new byte[8];
        a[0] = (byte) ((n >> 56) & 0xFF);
        a[1] = (byte) ((n >> 48) & 0xFF);
        a[2] = (byte) ((n >> 40) & 0xFF);
        a[3] = (byte) ((n >> 32) & 0xFF);
        a[4] = (byte) ((n >> 24) & 0xFF);
        a[5] = (byte) ((n >> 16) & 0xFF);
        a[6] = (byte) ((n >> 8) & 0xFF);
        a[7] = (byte) ((n >> 0) & 0xFF);
        return a;
    }

    /**
     * Convert a long array to a byte array.
     * 
     * @param na
     *            the long array to convert
     * @return the long(s) in byte array form, or null for null input
     */
    public static byte[] toByta(final long[] na) {
        if (na == null) {
            return null;
        }
        byte[] ba = new byte[na.length * 8];
        for (int i = 0; i < na.length; i++) {
            System.arraycopy(toByta(na[i]), 0, ba, i * 8, 8);
        }
        return ba;
    }

    /**
     * Convert a float to a byte array.
     * 
     * @param n
     *            the float to convert
     * @return the float in byte array form
     */
    public static byte[] toByta(final float n) {
        // The raw bit pattern is kept, including any NaN payload, so toFloat gives back exactly
        // the same bits.
        return toByta(Float.floatToRawIntBits(n));
    }

    /**
     * Convert a float array to a byte array.
     * 
     * @param na
     *            the float array to convert
     * @return the float(s) in byte array form, or null for null input
     */
    public static byte[] toByta(final float[] na) {
        if (na == null) {
            return null;
        }
        byte[] ba = new byte[na.length * 4];
        for (int i = 0; i < na.length; i++) {
            System.arraycopy(toByta(na[i]), 0, ba, i * 4, 4);
        }
        return ba;
    }

    /**
     * Convert a double to a byte array.
     * 
     * @param n
     *            the double to convert
     * @return the double in byte array form
     */
    public static byte[] toByta(final double n) {
        return toByta(Double.doubleToRawLongBits(n));
    }

    /**
     * Convert a double array to a byte array.
     * 
     * @param na
     *            the double array to convert
     * @return the double(s) in byte array form, or null for null input
     */
    public static byte[] toByta(final double[] na) {
        if (na == null) {
            return null;
        }
        byte[] ba = new byte[na.length * 8];
        for (int i = 0; i < na.length; i++) {
            System.arraycopy(toByta(na[i]), 0, ba, i * 8, 8);
        }
        return ba;
    }

    /**
     * Convert a boolean to a byte array.
     * 
     * @param b
     *            the boolean to convert
     * @return the boolean in byte array form
     */
    public static byte[] toByta(final boolean b) {
        byte[] a = new byte[1];
        // Encodes true as 1 and false as 0.
        a[0] = (byte) (b ? 1 : 0);
        return a;
    }

    /**
     * Convert a boolean array to a byte array. The array is converted beginning at the first
     * position so if the array length is not a multiple of 8 the final value in the last byte will
     * be padded with zeros
     * 
     * @param ba
     *            the boolean array to convert
     * @return the boolean in byte array form, or null for null input
     */
    public static byte[] toByta(final boolean[] ba) {
        if (ba == null) {
            return null;
        }
        int len = ba.length;
        byte[] ila = toByta(len);
        // Layout is a 4-byte big-endian count followed by the bits packed most significant first,
        // e.g. {true, false, true} gives 00 00 00 03 A0, which is 4 + 0 + 1 = 5 bytes. The unused
        // low bits of the last byte stay zero.
        byte[] bba = new byte[ila.length + (len / 8) + (len % 8 != 0 ? 1 : 0)];
        System.arraycopy(ila, 0, bba, 0, ila.length);
        int bi = ila.length;
        int bit = 7;
        for (int i = 0; i < ba.length; i++) {
            // bit counts down from 7, so element i lands in bit 7 - (i % 8) of byte 4 + i / 8.
            // toBooleanA reads the bits back in the same order.
            bba[bi] |= (ba[i] ? 1 : 0) << bit--;
            if (bit < 0) {
                bit = 7;
                bi++;
            }
        }
        return bba;
    }

    /**
     * Convert a string to a byte array. This is equivalent to string.getBytes()
     * 
     * @param s
     *            the string to convert
     * @return the string to byte array form
     */
    public static byte[] toByta(final String s) {
        // getBytes() uses the platform default charset, so toString(byte[]) reproduces the text
        // only under the same default.
        return s == null ? null : s.getBytes();
    }

    /**
     * Convert a string array to a byte array.
     * 
     * @param sa
     *            the string array to convert
     * @return the string array to byte array form
     */
    public static byte[] toByta(final String[] sa) {
        if (sa == null) {
            return null;
        }
        byte[] ba, ila, ca;
        byte[][] sba;
        int size = 0;
        // Layout is a 4-byte count, then one 4-byte length per entry, then all string bytes back
        // to back. For example {"ab", null} gives 00 00 00 02, 00 00 00 02, 00 00 00 00 and then
        // the two bytes of "ab", 14 bytes in all.
        ca = toByta(sa.length);
        size = size + ca.length;
        int[] ia = new int[sa.length];
        size += ia.length * 4;
        sba = new byte[sa.length][];
        for (int i = 0; i < sa.length; i++) {
            if (sa[i] != null) {
                sba[i] = toByta(sa[i]);
                ia[i] = sba[i].length;
                size += sba[i].length;
            } else {
                // A null entry is stored with length 0, the same as an empty string, so toStringA
                // cannot tell the two apart.
                ia[i] = 0;
                sba[i] = new byte[0];
            }
        }
        ba = new byte[size];
        // The count header is exactly 4 bytes, so the length table starts at offset 4.
        System.arraycopy(ca, 0, ba, 0, 4);
        ila = toByta(ia);
        System.arraycopy(ila, 0, ba, 4, ila.length);
        // String bytes start after the 4-byte count and the 4 * n length table.
        int offset = 4 + ila.length;
        for (int i = 0; i < sba.length; i++) {
            System.arraycopy(sba[i], 0, ba, offset, sba[i].length);
            offset += sba[i].length;
        }
        return ba;
    }

    /**
     * Convert a byte array to a byte
     * 
     * @param ba
     *            the byte array to convert
     * @return the byte, or 0 if null or an empty array
     */
    public static byte toByte(final byte[] ba) {
        // Only the first byte is used, and any further bytes are ignored.
        if (ba == null || ba.length == 0) {
            return 0;
        } else {
            return ba[0];
        }
    }

    /**
     * Convert a byte array to a byte array
     * 
     * @param ba
     *            the byte array to convert
     * @return the byte array, or null if the array is null
     */
    public static byte[] toByta(final byte[] ba) {
        // Returns the same array object, not a copy. copyByteArray gives an independent one.
        return ba;
    }

    /**
     * Convert a byte array to a byte array
     * 
     * @param ba
     *            the byte array to convert
     * @return the byte array, or null if the array is null
     */
    public static byte[] toByteA(final byte[] ba) {
        return ba;
    }

    /**
     * Convert a byte array to a short.
     * 
     * @param ba
     *            the byte array to convert
     * @return the short, or 0 for an invalid conversion (null array or the array is not 2 bytes
     *         long)
     */
    public static short toShort(final byte[] ba) {
        if (ba == null || ba.length != 2) {
            return 0;
        } else {
            // Masking with 0xFF keeps a negative byte from sign-extending over the high byte. For
            // example {0xFF, 0x80} gives 0xFF80, which the cast turns into -128.
            int i = ((ba[0] & 0xFF) << 8) | ((ba[1] & 0xFF) << 0);
            return (short) i;
        }
    }

    /**
     * Convert a byte array to a short array. NOTE: every 2 bytes is converted to 1 short
     * 
     * @param ba
     *            the byte array to convert
     * @return the short array, or null for an invalid conversion, i.e. the array not being an even
     *         number of bytes
     */
    public static short[] toShortA(final byte[] ba) {
        // An empty array yields an empty short array, while a null or odd-length one yields null.
        if (ba == null || ba.length % 2 != 0) {
            return null;
        } else {
            short[] sa = new short[ba.length / 2];
            byte[] b;
            for (int i = 0; i < sa.length; i++) {
                b = new byte[2];
                b[0] = ba[i * 2];
                b[1] = ba[i * 2 + 1];
                sa[i] = toShort(b);
            }
            return sa;
        }
    }

    /**
     * Convert a byte array to a char.
     * 
     * @param ba
     *            the byte array to convert
     * @return the char, or '\0' for an invalid conversion (null a rray or the array is not 2 bytes
     *         long)
     */
    public static char toChar(final byte[] ba) {
        if (ba == null || ba.length != 2) {
            return '\0';
        } else {
            int i = ((ba[0] & 0xFF) << 8) | ((ba[1] & 0xFF) << 0);
            return (char) i;
        }
    }

    /**
     * Convert a byte array to a char array. NOTE: every 2 bytes is converted to 1 char
     * 
     * @param ba
     *            the byte array to convert
     * @return the char array, or null for an invalid conversion, i.e. the array not being an even
     *         number of bytes
     */
    public static char[] toCharA(final byte[] ba) {
        if (ba == null || ba.length % 2 != 0) {
            return null;
        } else {
            char[] ca = new char[ba.length / 2];
            byte[] b;
            for (int i = 0; i < ca.length; i++) {
                b = new byte[2];
                b[0] = ba[i * 2];
                b[1] = ba[i * 2 + 1];
                ca[i] = toChar(b);
            }
            return ca;
        }
    }

    /**
     * Convert a byte array to a integer. Bytes pos->pos+3 are used; all other
     * bytes are ignored.
     * 
     * @param ba
     *            the byte array to convert
     * @param pos the position in the array to start
     * @return the int, or 0 for an invalid conversion (null array or the array is less then 4 bytes
     *         long)
     */
    public static int toInt(final byte[] ba, final int pos) {
        // Only the total length is checked, so callers must keep pos + 3 below ba.length. With pos
        // 0, {00, 00, 01, 02} gives 258.
        if ((ba == null) || (ba.length < 4)) {
            return 0;
        } else {
            int i = ((ba[pos + 0] & 0xFF) << 24) | ((ba[pos + 1] & 0xFF) << 16)
                    | ((ba[pos + 2] & 0xFF) << 8) | ((ba[pos + 3] & 0xFF) << 0);
            return i;
        }
    }

    /**
     * Convert a byte array to a int array. NOTE: every 4 bytes is converted to 1 int
     * 
     * @param ba
     *            the byte array to convert
     * @return the int array, or null for an invalid conversion, i.e. the array length not being a
     *         multiple of 4
     */
    public static int[] toIntA(final byte[] ba) {
        if (ba == null || ba.length % 4 != 0) {
            return null;
        } else {
            int[] ia = new int[ba.length / 4];
            byte[] b;
            for (int i = 0; i < ia.length; i++) {
                b = new byte[4];
                b[0] = ba[i * 4];
                b[1] = ba[i * 4 + 1];
                b[2] = ba[i * 4 + 2];
                b[3] = ba[i * 4 + 3];
                ia[i] = toInt(b, 0);
            }
            return ia;
        }
    }

    /**
     * Convert a byte array to a long. Bytes pos->pos+7 are used; all other
     * bytes are ignored.
     * 
     * @param ba
     *            the byte array to convert
     * @param pos the position in the array to start
     * @return the long, or 0 for an invalid conversion (null array or the array is less then 8 bytes
     *         long)
     */
    public static long toLong(final byte[] ba, final int pos) {
        if ((ba == null) || (ba.length < 8)) {
            return 0;
        } else {
            long l = 0;
            // Each byte is widened to long before shifting, because an int shift by 32 or more
            // wraps modulo 32 and would put bytes in the wrong place.
            l = ((long) (ba[pos + 0] & 0xFF) << 56) | ((long) (ba[pos + 1] & 0xFF) << 48)
                    | ((long) (ba[pos + 2] & 0xFF) << 40) | ((long) (ba[pos + 3] & 0xFF) << 32)
                    | ((long) (ba[pos + 4] & 0xFF) << 24) | ((long) (ba[pos + 5] & 0xFF) << 16)
                    | ((long) (ba[pos + 6] & 0xFF) << 8) | ((long) (ba[pos + 7] & 0xFF) << 0);
            return l;
        }
    }

    /**
     * Convert a byte array to a long array. NOTE: every 8 bytes is converted to 1 long
     * 
     * @param ba
     *            the byte array to convert
     * @return the long array, or null for an invalid conversion, i.e. the array length not being a
     *         multiple of 8
     */
    public static long[] toLongA(final byte[] ba) {
        if (ba == null || ba.length % 8 != 0) {
            return null;
        } else {
            long[] la = new long[ba.length / 8];
            byte[] b;
            for (int i = 0; i < la.length; i++) {
                b = new byte[8];
                b[0] = ba[i * 8];
                b[1] = ba[i * 8 + 1];
                b[2] = ba[i * 8 + 2];
                b[3] = ba[i * 8 + 3];
                b[4] = ba[i * 8 + 4];
                b[5] = ba[i * 8 + 5];
                b[6] = ba[i * 8 + 6];
                b[7] = ba[i * 8 + 7];
                la[i] = toLong(b, 0);
            }
            return la;
        }
    }

    /**
     * Convert a byte array to a float.
     * 
     * @param ba
     *            the byte array to convert
     * @return the float, or 0 for an invalid conversion (null array or the array is not 4 bytes
     *         long)
     */
    public static float toFloat(final byte[] ba) {
        // Unlike toInt, exactly 4 bytes are required, so a longer array yields 0 rather than its
        // first value.
        if (ba == null || ba.length != 4) {
            return 0;
        } else {
            return Float.intBitsToFloat(toInt(ba, 0));
        }
    }

    /**
     * Convert a byte array to a float array. NOTE: every 4 bytes is converted to 1 float
     * 
     * @param ba
     *            the byte array to convert
     * @return the float array, or null for an invalid conversion, i.e. the array length not being a
     *         multiple of 4
     */
    public static float[] toFloatA(final byte[] ba) {
        if (ba == null || ba.length % 4 != 0) {
            return null;
        } else {
            float[] fa = new float[ba.length / 4];
            byte[] b;
            for (int i = 0; i < fa.length; i++) {
                b = new byte[4];
                b[0] = ba[i * 4];
                b[1] = ba[i * 4 + 1];
                b[2] = ba[i * 4 + 2];
                b[3] = ba[i * 4 + 3];
                fa[i] = toFloat(b);
            }
            return fa;
        }
    }

    /**
     * Convert a byte array to a double.
     * 
     * @param ba
     *            the byte array to convert
     * @return the double, or 0 for an invalid conversion (null array or the array is not 8 bytes
     *         long)
     */
    public static double toDouble(final byte[] ba) {
        // Exactly 8 bytes are required here, unlike toLong, which accepts longer arrays.
        if (ba == null || ba.length != 8) {
            return 0;
        } else {
            return Double.longBitsToDouble(toLong(ba, 0));
        }
    }

    /**
     * Convert a byte array to a double array. NOTE: every 8 bytes is converted to 1 double
     * 
     * @param ba
     *            the byte array to convert
     * @return the double array, or null for an invalid conversion, i.e. the array length not being a
     *         multiple of 8
     */
    public static double[] toDoubleA(final byte[] ba) {
        if (ba == null || ba.length % 8 != 0) {
            return null;
        } else {
            double[] da = new double[ba.length / 8];
            byte[] b;
            for (int i = 0; i < da.length; i++) {
                b = new byte[8];
                b[0] = ba[i * 8];
                b[1] = ba[i * 8 + 1];
                b[2] = ba[i * 8 + 2];
                b[3] = ba[i * 8 + 3];
                b[4] = ba[i * 8 + 4];
                b[5] = ba[i * 8 + 5];
                b[6] = ba[i * 8 + 6];
                b[7] = ba[i * 8 + 7];
                da[i] = toDouble(b);
            }
            return da;
        }
    }

    /**
     * Convert a byte array to a boolean
     * 
     * @param ba
     *            the byte array to convert
     * @return the boolean, or false for an invalid conversion (null a rray or the array size is 0)
     */
    public static boolean toBoolean(final byte[] ba) {
        if (ba == null || ba.length == 0) {
            return false;
        } else {
            // Any non-zero byte counts as true, not only 1.
            return ba[0] != 0;
        }
    }

    /**
     * Convert a byte array to a boolean array. The first 4 bytes hold the number of booleans,
     * the following bytes hold the packed bits.
     * 
     * @param ba
     *            the byte array to convert
     * @return the boolean array, or null for a null array or an array shorter than 4 bytes
     */
    public static boolean[] toBooleanA(final byte[] ba) {
        if (ba == null || ba.length < 4) {
            return null;
        } else {
            byte[] lba = new byte[4];
            System.arraycopy(ba, 0, lba, 0, 4);
            // The count comes from the 4-byte big-endian header. The array must then hold at least
            // (count + 7) / 8 more bytes for the loop to stay in bounds.
            boolean[] bba = new boolean[toInt(lba, 0)];
            int bi = 4;
            int bit = 7;
            for (int i = 0; i < bba.length; i++) {
                // The shift sign-extends negative bytes, but & 0x01 keeps only the wanted bit, so
                // the sign does not matter.
                bba[i] = ((ba[bi] >> bit--) & 0x01) == 1;
                if (bit < 0) {
                    bit = 7;
                    bi++;
                }
            }
            return bba;
        }
    }

    /**
     * Convert a byte array to a string. This is equivalent
     * to calling new String(byte[])
     * 
     * @param ba
     *            the byte array to convert
     * @return the string, or null for null byte array
     */
    public static String toString(final byte[] ba) {
        // Decodes with the platform default charset, matching toByta(String).
        return ba == null ? null : new String(ba);
    }

    /**
     * Convert a byte array into a string array.
     * 
     * @param ba
     *            the byte array to convert
     * @return the string array, or null for an invalid byte array
     */
    public static String[] toStringA(final byte[] ba) {
        if (ba == null || ba.length < 4) {
            return null;
        } else {
            byte[] lba = new byte[4];
            System.arraycopy(ba, 0, lba, 0, 4);
            // size comes from the big-endian count header, and the length table follows at offset
            // 4.
            int size = toInt(lba, 0);
            int offset = 4;
            // These length checks make a truncated array return null instead of reading past its
            // end.
            if (ba.length < offset + size * 4) {
                return null;
            }
            byte[] slba = new byte[size * 4];
            System.arraycopy(ba, offset, slba, 0, slba.length);
            int[] ia = toIntA(slba);
            if (ia == null) {
                return null;
            }
            offset += slba.length;
            byte[] sba;
            String[] sa = new String[size];
            for (int i = 0; i < size; i++) {
                // A zero length leaves the entry null, so both empty strings and null entries
                // written by toByta(String[]) come back as null.
                if (ia[i] > 0) {
                    if (ba.length < offset + ia[i]) {
                        return null;
                    }
                    sba = new byte[ia[i]];
                    System.arraycopy(ba, offset, sba, 0, ia[i]);
                    offset += ia[i];
                    sa[i] = toString(sba);
                }
            }
            return sa;
        }
    }

    /**
     * Converts from a byte[] to a string of the unsigned decimal byte values
     * 
     * @param ba
     *            byte[] array
     * @return String Returns the decimal String
     */
    public static String byteArrayToString(final byte[] ba) {
        StringBuffer sb = new StringBuffer("[");
        // ba must not be null, since ba.length is read directly. Values print unsigned, e.g. {-1,
        // 16} gives "[255, 16]".
        for (int i = 0; i < ba.length; i++) {
            sb.append(Short.toString((short) (ba[i] & 0xFF)));
            if (i < ba.length - 1) {
                sb.append(", ");
            }
        }
        return sb.append("]").toString();
    }

    /**
     * Print the content of a byte array to a string in hex format.
     * 
     * @param ba
     *            the byte array
     * @param len
     *            the length in bytes to print from the byte array
     * @return the byte array in printed format
     */
    public static String bytesToHex(@Nullable final byte[] ba, final int len) {
        // Each byte takes 3 chars "XX " with the last space dropped. For example {0x0A, 0xFF}
        // with len 2 gives "0A FF".
        return bytesToHex(ba, 0, len);
    }
    
    /**
     * Print the content of a byte array to a string in hex format.
     * 
     * @param ba
     *            the byte array
     * @param start
     *            the first byte
     * @param len
     *            the length in bytes to print from the byte array
     * @return the byte array in printed format
     */
    public static String bytesToHex(@Nullable final byte[] ba, final int start, final int len) {
        if (ba == null) {
            return "null";
        }
        // Returned early because n * 3 - 1 would be negative for n 0.
        int n = Math.min(len, ba.length - start);
        if (n < 1) {
            return "";
        }
        
        char[] hexChars = new char[n * 3 - 1];
        int v;
        // start shifts only the read position, and output positions still count from 0.
        for (int j = 0; j + start < ba.length && j < len; j++) {
            v = ba[j + start] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            if ((j * 3 + 2) < hexChars.length) {
                hexChars[j * 3 + 2] = ' ';
            }
        }
        return new String(hexChars);
    }
    
    

    /**
     * Print the content of a byte array to a string in hex format.
     * 
     * @param ba
     *            the byte array
     * @return the byte array in printed format
     */
    public static String bytesToHex(@Nullable final byte[] ba) {
        if (ba == null) {
            return "null";
        } else if (ba.length == 0) {
            return "";
        }
        return new String(bytesToByteHex(ba), StandardCharsets.US_ASCII);
    }

    /**
     * Print the content of a byte array to a string in hex format, the bytes separated by ", 0x"
     * 
     * @param ba
     *            the byte array
     * @return the byte array in printed format
     */
    public static String bytesToHexWithComma(@Nullable final byte[] ba) {
        if (ba == null) {
            return "null";
        } else if (ba.length == 0) {
            return "";
        }
        // Each byte takes the 6 chars "XX, 0x" and the trailing 4 are dropped, so {0x01, 0xAB}
        // gives "01, 0xAB", which is 2 * 6 - 4 = 8 chars. The first byte gets no "0x" prefix.
        char[] hexChars = new char[ba.length * 6 - 4];
        int v;
        for (int j = 0; j < ba.length; j++) {
            v = ba[j] & 0xFF;
            hexChars[j * 6] = hexArray[v >>> 4];
            hexChars[j * 6 + 1] = hexArray[v & 0x0F];
            // Skipped for the last byte, whose separator would run past the end of the array.
            if ((j * 6 + 4) < hexChars.length) {
                hexChars[j * 6 + 2] = ',';
                hexChars[j * 6 + 3] = ' ';
                hexChars[j * 6 + 4] = '0';
                hexChars[j * 6 + 5] = 'x';
            }
        }
        return new String(hexChars);
    }

    /**
     * Print the content of a byte array to a string in hex format.
     * 
     * @param ba
     *            the byte array
     * @return the byte array in printed format
     */
    public static String bytesToHexNoSpaces(@Nullable final byte[] ba) {
        if (ba == null) {
            return "null";
        } else if (ba.length == 0) {
            return "";
        }
        // Two chars per byte with no separator, e.g. {0x0A, 0xFF} gives "0AFF".
        char[] hexChars = new char[ba.length * 2];
        int v;
        for (int j = 0; j < ba.length; j++) {
            v = ba[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * <p>
     * Same as bytesToHex but returns a byte array instead of a string.
     * </p>
     * 
     * @param ba
     *            byte array
     * @return byte[]
     */
    public static byte[] bytesToByteHex(@Nonnull final byte[] ba) {
        // ba must be non-empty, since an empty array gives a size of -1. bytesToHex(byte[]) checks
        // this before calling.
        byte[] hexChars = new byte[ba.length * 3 - 1];
        int v;
        for (int j = 0; j < ba.length; j++) {
            v = ba[j] & 0xFF;
            hexChars[j * 3] = (byte) hexArray[v >>> 4];
            hexChars[j * 3 + 1] = (byte) hexArray[v & 0x0F];
            if ((j * 3 + 2) < hexChars.length) {
                hexChars[j * 3 + 2] = ' ';
            }
        }
        return hexChars;
    }

    /**
     * <p>
     * Same as bytesToHexNoSpaces but returns a byte array instead of a string.
     * </p>
     * 
     * @param ba
     *            byte array
     * @return byte[]
     */
    public static byte[] bytesToByteHexNoSpaces(final byte[] ba) {
        byte[] hexChars = new byte[ba.length * 2];
        int v;
        for (int j = 0; j < ba.length; j++) {
            v = ba[j] & 0xFF;
            hexChars[j * 2] = (byte) hexArray[v >>> 4];
            hexChars[j * 2 + 1] = (byte) hexArray[v & 0x0F];
        }
        return hexChars;
    }

    /**
     * Converts a String object into a byte array. Accepts only hexadecimals,
     * e.g: [21 0e 54 af 39]
     * 
     * @param toByte
     *            The String representation of the appropriate byte array
     * @return byte[]
     * @throws java.lang.IllegalArgumentException
     *             an invalid byte representation was detected
     */
    public static byte[] hexStringToByte(final String toByte) {
        boolean flag = false;
        char tempCh = ' ';
        int counter = 0, counter2 = 0;
        byte temp;
        // Decoded bytes collect in this buffer, sized for the longest possible result, and are
        // copied out at the end, trimmed to counter2.
        byte[] buffer = new byte[toByte.length() / 2];
        // toByte must not be null, because trim() is called on it directly.
        String noWhiteSpace = toByte.trim(); // remove preceding and trailing
        // whitespace
        for (int i = 0; i < noWhiteSpace.length(); i++) {
            char ch = noWhiteSpace.charAt(i);
            // Non-hex characters that are Java identifier parts throw, while others such as
            // spaces, brackets, commas and colons are skipped. So "[21 0e]" gives {0x21, 0x0E},
            // but "0x21" throws on the 'x'.
            if (java.lang.Character.digit(ch, 16) == -1) {
                // if there is an invalid character
                if (java.lang.Character.isJavaIdentifierPart(ch)) {
                    // identifier characters are illegal
                    throw new IllegalArgumentException("illegal character detected: " + ch);
                }
                // ignore everything except hexadecimal characters
                continue;
            }
            // The first digit of a pair is held until its partner arrives. An odd trailing digit
            // is dropped, so "abc" gives {0xAB}.
            if (counter < 1) {
                tempCh = ch;
                counter++;
            } else {
                // convert two hexadecimal digits as a byte value
                temp = (byte) ((java.lang.Character.digit(tempCh, 16) << 4) + java.lang.Character
                        .digit(ch, 16));
                buffer[counter2++] = temp;
                counter = 0;
            }
        }
        byte[] returnThis = new byte[counter2];
        System.arraycopy(buffer, 0, returnThis, 0, counter2);
        return returnThis;
    }

    /**
     * <p>
     * Returns whether or not every character of the input <var>hexStr</var>
     * is a hexadecimal digit
     * </p>
     * 
     * @param hexStr
     *            a String representing a byte array
     * @return boolean
     */
    public static boolean isValidHexString(final String hexStr) {
        // An empty string returns true, and spaces or brackets return false, so text that
        // hexStringToByte accepts can fail this check.
        char[] ch = hexStr.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            if (Character.digit(ch[i], 16) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * <p>
     * Returns a String representation of the input byte array <var>array</var>
     * , inserting the String '&lt;xx&gt;' for any character which can not be
     * represented as a character or new line or carriage return.
     * </p>
     * 
     * @param array
     *            a byte array
     * @param start
     *            the start index of the array to print
     * @param end
     *            the end index of the array to print
     * @return a String representation of the input byte array
     */
    public static String formatArrayWithInvalidCharacters(final byte[] array, final int start,
            final int end) {
        StringBuilder result = new StringBuilder();
        if (array != null) {
            int i = start;
            // end is clipped to the array length. A null array returns null, not an empty string.
            while (i < end && i < array.length) {
                // Casting a negative byte to char sign-extends it to 0xFF80 or above. So every
                // byte from 0x80 up is escaped, as is any control byte except \n and \r, e.g. 0x09
                // becomes "<09>" and 0xE9 becomes "<E9>".
                char c = (char) array[i];
                if (c > 0x7F || (c < 0x20 && c != '\n' && c != '\r')) {
                    // bytesToByteHex on a single byte gives exactly two hex digits with no
                    // trailing space.
                    result.append("<" + new String(bytesToByteHex(new byte[] { array[i] })) + ">");
                } else {
                    result.append(c);
                }
                i++;
            }
            return result.toString();
        }
        return null;
    }

    /**
     * <p>
     * Returns a copy of a byte array
     * </p>
     * 
     * @param in
     *            a byte array
     * @return a copy of the input array
     */
    public static byte[] copyByteArray(final byte[] in) {
        if (in != null) {
            // The copy is independent, so later writes to either array do not affect the other.
            byte[] out = new byte[in.length];
            System.arraycopy(in, 0, out, 0, in.length);
            return out;
        }
        return null;
    }

    /**
     * hexArray is used to facilitate conversions to/from hex strings for byte hex strings.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Private so that this static-only class cannot be instantiated.
     */
    private ByteUtil() {

    }
} // ByteUtil
