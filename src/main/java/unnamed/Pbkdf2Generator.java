package unnamed;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * PBKDF2 implementation that always uses HMAC with SHA-256 as its digest.
 */
public class Pbkdf2Generator extends PBEParametersGenerator {
	
	//Explicitly using SHA-256
	private Mac mac = new HMac(new SHA256Digest());
	
	/*
	 * computes one PBKDF2 block and writes it into out at outOff
	 */
	private void fRound(
        byte[]  password,
        byte[]  salt,
        int     iCount,
        byte[]  counter,
        byte[]  out,
        int     outOff)
    {
        // u holds the latest HMAC output, while out accumulates the XOR of every round's output.
        byte[] u = new byte[mac.getMacSize()];
        
        KeyParameter param = new KeyParameter(password);

        mac.init(param);

        if (salt != null)
        {
            mac.update(salt, 0, salt.length);
        }

        mac.update(counter, 0, counter.length);

        mac.doFinal(u, 0);
        
        System.arraycopy(u, 0, out, outOff, u.length);
        
        // Only zero is rejected. A negative count skips the loop and leaves the first round as the
        // result.
        if (iCount == 0)
        {
            throw new IllegalArgumentException("iteration count must be at least 1.");
        }
        
        for (int count = 1; count < iCount; count++)
        {
            // Every round re-keys the MAC with the password and feeds it only the previous output.
            mac.init(param);
            mac.update(u, 0, u.length);
            mac.doFinal(u, 0);
            for(int j = 0; j != u.length; j++)
            {
                out[outOff + j] ^= u[j];
            }
        }
    }
	
	/*
	 * write the block index as a big-endian 32 bit integer
	 */
	 private void writeBigEndianInt(
	        byte[]  buf,
	        int     i)
	    {
	        buf[0] = (byte)(i >>> 24);
	        buf[1] = (byte)(i >>> 16);
	        buf[2] = (byte)(i >>> 8);
	        buf[3] = (byte)i;
	    }

	 private byte[] generateDerivedKey(
		        int length)
		    {
		        int mLength = mac.getMacSize();
		        // Ceiling division. With 32-byte blocks, 32 bytes need 1 block and 33 bytes need
		        // 2.
		        int count = (length + mLength - 1) / mLength;
		        byte[] blockIndex = new byte[4];
		        byte[] dst = new byte[count * mLength];

		        // Block indices start at 1 and are appended to the salt in big-endian form.
		        for (int i = 1; i <= count; i++)
		        {
		            writeBigEndianInt(blockIndex, i);

		            fRound(password, salt, iterationCount, blockIndex, dst, (i - 1) * mLength);
		        }

		        return dst;
		    }
	 
	 @Override
	 public CipherParameters generateDerivedParameters(int keySizeInBits)
	    {
	        // Converts bits to bytes, rounding down sizes that are not a multiple of 8. dKey may be
	        // longer, and only this many bytes are passed on.
	        keySizeInBits = keySizeInBits / 8;
	        byte[]  dKey = generateDerivedKey(keySizeInBits);

	        return new KeyParameter(dKey, 0, keySizeInBits);
	    }

	 @Override
	 public CipherParameters generateDerivedParameters(int keySizeInBits, int ivSizeInBits)
	    {
	        // Only keys are derived: the ciphers make their own IVs.
	        throw new UnsupportedOperationException("Only keys are derived");
	    }

	 @Override
	 public CipherParameters generateDerivedMacParameters(int keySizeInBits)
	    {
	        return generateDerivedParameters(keySizeInBits);
	    }
}
