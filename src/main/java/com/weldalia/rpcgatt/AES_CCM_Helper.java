package com.weldalia.rpcgatt;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

import java.util.Arrays;

/**
 * AES-CCM decoding of encrypted adverts: from offset, the data holds the ciphertext, the 4-byte counter (already
 * in the nonce) and the 4-byte MIC.
 */
public class AES_CCM_Helper {

    /**
     * @return the plaintext, or null when the MIC does not match
     */
    public static byte[] decode(byte[] nonce, byte[] key, int offset, byte[] data) {
        if (data.length - offset < 8) return null;
        byte[] cipherAndMic = new byte[data.length - offset - 4];
        System.arraycopy(data, offset, cipherAndMic, 0, cipherAndMic.length - 4);
        System.arraycopy(data, data.length - 4, cipherAndMic, cipherAndMic.length - 4, 4);
        CCMBlockCipher ccm = new CCMBlockCipher(AESEngine.newInstance());
        ccm.init(false, new AEADParameters(new KeyParameter(key), 32, nonce));
        byte[] out = new byte[ccm.getOutputSize(cipherAndMic.length)];
        try {
            int n = ccm.processBytes(cipherAndMic, 0, cipherAndMic.length, out, 0);
            n += ccm.doFinal(out, n);
            return Arrays.copyOf(out, n);
        } catch (InvalidCipherTextException | IllegalStateException e) {
            return null;
        }
    }
}
