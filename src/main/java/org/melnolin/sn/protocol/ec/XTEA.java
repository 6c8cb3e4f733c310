/*
 * Encrypts packets with the XTEA block cipher run as a counter-based keystream, and checks and
 * decrypts them on receipt. encrypt keeps a header prefix, writes a marker byte and an eight-byte
 * enciphered tag holding a CRC32 and the starting counter, then XORs the remaining data with
 * enciphered counter blocks. decrypt reverses this in place, verifies the CRC and a counter rule,
 * and pulls the send counter forward. The synchronized methods share the key, nonce, counters and
 * one CRC32 object.
 */
package org.melnolin.sn.protocol.ec;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.zip.CRC32;

import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public class XTEA
{   
    /**
     * Four big-endian 32-bit words taken from the first 16 bytes given to setKey.
     */
    private int[] key = new int[4];
    /**
     * Taken from bytes 16 to 19 of the key array and mixed into the keystream blocks and the CRC.
     */
    private int nonce;
    private static final String TAG="XTEA";
    private static final int DELTA = 0x9E3779B9;
    /**
     * The cipher sum after all 32 rounds, DELTA times 32 modulo 2^32; deciphering starts here and
     * steps back down.
     */
    private static final int D_SUM = 0x9E3779B9 << 5;
    private static final int ROUNDS = 32;
    private int recvCounter = 0;
    private int sendCounter = 0;
    /**
     * False until a packet passes the CRC check; checkCounter then adopts that packet's counter
     * instead of comparing it.
     */
    private boolean recvCounterValid = false;
    private static final int COUNTER_WINDOW = 128;
    /**
     * One CRC32 reused by encrypt and decrypt and reset at the start of each.
     */
    private CRC32 crc = new CRC32();
    private static Random generator = new SecureRandom();
    
    public XTEA()
    {
        byte [] defaultKey = {(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
                              (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
                              (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00}; 
        setKey(defaultKey);
        // Only this constructor randomises the send counter; the key-only constructor leaves both
        // counters at zero.
        sendCounter = XTEA.generator.nextInt();
    }
    
    public XTEA(byte [] key)
    {
        setKey(key);
    }
    
    public XTEA(byte [] key, int sendCounter, int recvCounter)
    {
        this.sendCounter = sendCounter;
        this.recvCounter = recvCounter;
        setKey(key);
    }
    
    public synchronized long getSendingCounter()
    {
        return sendCounter;
    }
    
    public synchronized long getReceivingCounter()
    {
        return recvCounter;
    }
    
    /**
     * SHA-1 yields exactly 20 bytes, matching the 16 key bytes plus 4 nonce bytes that setKey
     * reads. ISO-8859-1 gives one byte per char, so text.length() equals the byte count.
     */
    public static byte[] generateKey(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(text.getBytes("iso-8859-1"), 0, text.length());
        return md.digest();
    }
    
    public synchronized void setKey(byte [] newKey)
    {
        // The body also adds 3 to i, so i takes 0, 4, 8 and 12 and i/4 picks key words 0 to 3;
        // newKey must hold at least 20 bytes.
        for(int i=0; i<16; i++)
        {
            key[i/4] = ((newKey[i] << 24) + ((newKey[i+1] & 0xFF) << 16) + ((newKey[i+2] & 0xFF) << 8) + (newKey[i+3] & 0xFF));
            i+=3;
        }
        nonce = ((newKey[16] << 24) | ((newKey[17] & 0xFF) << 16) | ((newKey[18] & 0xFF) << 8) | (newKey[19] & 0xFF));
    }
    
    /**
     * Returns a new array of data.length + 9 bytes: data before offset unchanged, a marker byte at
     * offset, the enciphered tag at offset+1 to offset+8, then data from offset onward, encrypted
     * and shifted by nine.
     */
    public synchronized byte [] encrypt(byte [] data, int offset)
    {
        int v0;
        byte [] payload = new byte[data.length + 9];
        int [] block = new int[2];
        int counterTX;

        v0 = ~nonce;
        System.arraycopy(data, 0, payload, 0, offset);
        payload[offset] = (byte) 0x08;
        // Saved before the loop advances sendCounter, so the tag carries the counter the keystream
        // started from.
        counterTX = sendCounter;
        crc.reset();
        crc.update(((v0 >>> 24) & 0xFF));
        crc.update(((v0 >>> 16) & 0xFF));
        crc.update(((v0 >>> 8) & 0xFF));
        crc.update(v0 & 0xFF);
        crc.update((byte)((sendCounter >>> 24) & 0xFF));
        crc.update((byte)((sendCounter >>> 16) & 0xFF));
        crc.update((byte)((sendCounter >>> 8) & 0xFF));
        crc.update((byte)(sendCounter & 0xFF));
        // Each pass enciphers one (v0, counter) block and XORs its eight bytes, most significant
        // first, with up to eight data bytes; 20 data bytes take three passes and raise
        // sendCounter by three. The CRC covers the plaintext.
        for(int i=offset, k=0; i<data.length; k++)
        {

            block[0] = v0; block[1] = ++sendCounter;
            enchiper(block);
            for(k=24;k>=0&&i<data.length;k-=8,i++)
            {
                crc.update(data[i]);
                payload[i + 9] = (byte) ((data[i]&0xFF)^((block[0]>>>k)&0xFF));
            }
            for(k=24;k>=0&&i<data.length;k-=8,i++)
            {
                crc.update(data[i]);
                payload[i + 9] = (byte) ((block[1]>>>k)&0xFF ^ (data[i] & 0xFF));
            }
        }
        block[0] = (int)crc.getValue();
        block[1] = counterTX;
        enchiper(block);
        payload[offset + 1] = (byte) ((block[0] >>> 24) & 0xFF);
        payload[offset + 2] = (byte) ((block[0] >>> 16) & 0xFF);
        payload[offset + 3] = (byte) ((block[0] >>> 8) & 0xFF);
        payload[offset + 4] = (byte) ((block[0]) & 0xFF);
        payload[offset + 5] = (byte) ((block[1] >>> 24) & 0xFF);
        payload[offset + 6] = (byte) ((block[1] >>> 16) & 0xFF);
        payload[offset + 7] = (byte) ((block[1] >>> 8) & 0xFF);
        payload[offset + 8] = (byte) ((block[1]) & 0xFF);
        return payload;
    }
    
    /**
     * Works in place: the tag is deciphered and the bytes from offset+9 are decrypted where they
     * lie. Returns length - 9, or -1 for a packet shorter than ten bytes, a CRC mismatch or a
     * rejected counter.
     */
    public synchronized int decrypt(byte [] payload, int offset, int length)
    {
        int v0, v1, sum, decryptCounter;
        int [] block = new int[2];
        
        if(length < 10)
            return -1;
        v0 = (payload[offset + 1] << 24) | ((payload[offset + 2] & 0xFF) << 16) | ((payload[offset + 3] & 0xFF) << 8) | (payload[offset + 4] & 0xFF);
        v1 = (payload[offset + 5] << 24) | ((payload[offset + 6] & 0xFF) << 16) | ((payload[offset + 7] & 0xFF) << 8) | (payload[offset + 8] & 0xFF);
        block[0] = v0;
        block[1] = v1;
        
        dechiper(block);
        sum = block[0];
        decryptCounter = block[1];
        crc.reset();
        crc.update(((nonce >>> 24) & 0xFF));
        crc.update(((nonce >>> 16) & 0xFF));
        crc.update(((nonce >>> 8) & 0xFF));
        crc.update(nonce & 0xFF);
        crc.update((byte)((decryptCounter >>> 24) & 0xFF));
        crc.update((byte)((decryptCounter >>> 16) & 0xFF));
        crc.update((byte)((decryptCounter >>> 8) & 0xFF));
        crc.update((byte)(decryptCounter & 0xFF));
        int i=9, k;
        while(i < length)
        {
            // Rebuilds the keystream from the nonce and the counter recovered from the tag,
            // advancing once per eight bytes.
            v0 = nonce; v1 = ++decryptCounter;
            block[0] = v0; block[1] = v1;
            enchiper(block);
            for(k=24;k>=0&&i<length;k-=8,i++)
            {
                payload[offset + i] ^= (byte) ((block[0]>>>k)&0xFF);   
                crc.update(payload[offset + i]);
            }
            for(k=24;k>=0&&i<length;k-=8,i++)
            {
                payload[offset + i] ^= (byte) ((block[1]>>>k)&0xFF);
                crc.update(payload[offset + i]);
            }
        }
        // decryptCounter now holds the last counter used, not the one in the tag, so the counter
        // check and recvCounter refer to the end of this packet's range.
        if(sum != (int)crc.getValue())
        {
            Notification.report(TAG, Severity.ERROR,"Invalid packet, with CRC");
            return -1;
        }
        else if(!checkCounter(decryptCounter))
        {
            Notification.report(TAG, Severity.ERROR,"Invalid packet, with counter non-increasing: " + decryptCounter + " vs. internal " + recvCounter);
            return -1;
        }
        recvCounter = decryptCounter;
        // Subtraction keeps the comparison correct across int wrap-around; the send counter is
        // moved up so it never lags the last accepted counter.
        if((sendCounter - recvCounter) < 0)
            sendCounter = recvCounter;
        return length - 9;
    }
    
    /**
     * Deciphers the eight bytes after the first byte, sets the lowest bit of the second word,
     * enciphers again and returns the first byte plus the new block, nine bytes in all; returns
     * null if fewer than nine bytes follow offset.
     */
    public byte [] generateAuthResponse(byte [] dataPacket, int offset)
    {
        int v0, v1;
        int [] block = new int[2];

        if(dataPacket.length - offset < 9)
        {
            Notification.report(TAG, Severity.ERROR, "Invalid Authorization Packet");
            return null;
        }
        v0 = (dataPacket[offset + 1] << 24) | ((dataPacket[offset + 2] & 0xFF) << 16) | ((dataPacket[offset + 3] & 0xFF) << 8) | (dataPacket[offset + 4] & 0xFF);
        v1 = (dataPacket[offset + 5] << 24) | ((dataPacket[offset + 6] & 0xFF) << 16) | ((dataPacket[offset + 7] & 0xFF) << 8) | (dataPacket[offset + 8] & 0xFF);
        block[0] = v0;
        block[1] = v1;
        dechiper(block);
        v0 = block[0];
        v1 = block[1] | 1;
        block[0] = v0;
        block[1] = v1;
        enchiper(block);
        byte []payload = new byte []{dataPacket[offset],(byte)((block[0] >>> 24) & 0xFF), (byte)((block[0] >>> 16) & 0xFF), (byte)((block[0] >>> 8) & 0xFF), (byte)((block[0]) & 0xFF),
                (byte)((block[1] >>> 24) & 0xFF), (byte)((block[1] >>> 16) & 0xFF), (byte)((block[1] >>> 8) & 0xFF),(byte)(block[1] & 0xFF) };
        Notification.report(TAG, Severity.INFO, "Authorization Packet Transferred");
        return payload;
    }
    
    private boolean checkCounter(int receivedCounter)
    {
        if(!recvCounterValid)
        {
            recvCounter = receivedCounter;
            sendCounter = recvCounter;
            recvCounterValid = true;
            return true;
        }
        else
        {
            // Wrap-aware test: a counter equal to or behind the last accepted one is refused.
            if(receivedCounter - recvCounter <= 0)
            return false;
        }   
        // With both counters at 100, a final counter of 150 gives delta 50 and passes, while 300
        // gives 200 and fails.
        int delta = receivedCounter - sendCounter;
        if(delta > COUNTER_WINDOW || delta < -COUNTER_WINDOW)
            return false;
        else
            return true;    
    }
    
        
    /**
     * Enciphers the two-word block in place over 32 rounds; the sum grows by DELTA each round and
     * picks key words from its low two bits, then from bits 11 and 12.
     */
    private void enchiper(int [] v)
    {
        int v0,v1,sum=0,i;           /* set up */
        int delta=DELTA;             /* a key schedule constant */
        int k[]=key;            /* cache key */
        for (i=ROUNDS; i-- > 0; )
        {         /* basic cycle start */
            v0 = v[0];
            v1 = v[1];
            v0 += (((v1<<4)^(v1>>>5))+v1)^(sum+k[sum&3]);
            sum += delta;
            v1 += (((v0<<4)^(v0>>>5))+v0)^(sum+k[(sum>>>11)&3]);
            v[0] = v0;
            v[1] = v1;
        }
    }
    
    private void dechiper(int [] v)
    {
        // Runs the rounds backwards from the final sum; >> and >>> give the same key index here
        // because the mask keeps only bits 11 and 12.
        int v0, v1, sum = D_SUM, n = ROUNDS, delta = DELTA;
        int [] k=key;
        
        while (n-->0)
        {
            v1 = v[1];
            v0 = v[0];
            v1 -= ((v0<<4)^(v0>>>5))+v0 ^ sum+k[(sum>>11)&3];
            sum = sum - delta;
            v0 -= ((v1<<4)^(v1>>>5))+v1 ^ sum+k[sum&3];
            v[0] = v0;
            v[1] = v1;
        }
        return;
    }
}
