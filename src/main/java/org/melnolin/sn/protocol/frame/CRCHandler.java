/*
 * Computes an 8-bit CRC over byte ranges with a 256-entry lookup table that is built once from
 * polynomial 0x4d when the single enum instance is created.
 */
package org.melnolin.sn.protocol.frame;

import java.util.Objects;

import javax.annotation.Nonnull;

public enum CRCHandler
{
    INSTANCE;

    private static final int SNCF_CRC8_POLYNOMIAL = 0x4d;

    private final byte[] table;

    CRCHandler ()
    {
        table = generateTable(SNCF_CRC8_POLYNOMIAL);
    }

    public static CRCHandler getInstance ()
    {
        return INSTANCE;
    }

    /**
     * Covers data[start..end) from an initial value of 0 with one lookup per byte, indexed by the
     * running CRC XOR the byte; an empty range gives 0.
     */
    public byte checksum (@Nonnull byte[] data, int start, int end)
    {
        Objects.requireNonNull(data);

        byte crc = 0;
        for (; start < end; start++)
        {
            crc = table[(crc & 0xFF) ^ (data[start] & 0xFF)];
        }
        return crc;
    }

    /**
     * GENERATE CRC TABLE
     * polynomial - CRC-Polynomial
     * return byte[]
     */
    private byte[] generateTable (int polynomial)
    {
        byte tableEntry;
        byte generatedTable[] = new byte[256];
        // Each entry is its index shifted left eight times, most significant bit first, XORed with
        // the polynomial whenever the bit shifted out was set.
        for (int i = 0; i < 256; i++)
        {
            tableEntry = (byte) i;
            for (int x = 0; x < 8; x++)
            {
                if ((tableEntry & 0x80) != 0)
                {
                    tableEntry = (byte) (tableEntry << 1);
                    generatedTable[i] = (byte) (tableEntry ^ polynomial);
                    tableEntry = generatedTable[i];
                }
                else
                {
                    tableEntry = (byte) (tableEntry << 1);
                    generatedTable[i] = tableEntry;
                }
            }
        }
        return generatedTable;
    }
}
