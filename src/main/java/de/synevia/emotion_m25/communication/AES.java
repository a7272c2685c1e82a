/*
 * Wraps the JCE Cipher for AES. The CBC calls take a key, an IV and data and use PKCS7 padding.
 * The ECB calls take only a key and do no padding, so their input must already be whole 16-byte
 * blocks. All four calls go through one helper that builds a fresh Cipher each time, and a hex
 * formatter turns byte arrays into lowercase text.
 */
package de.synevia.emotion_m25.communication;

import de.synevia.emotion_m25.helpers.UnsignedBigInt;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {

	// random IV only for test purposes!
	public static String randomIV(int mSize){
		byte[] mData = new byte[mSize];
		SecureRandom mRandom = new SecureRandom();
		mRandom.nextBytes(mData);
		UnsignedBigInt mIV = new UnsignedBigInt(mData);
		System.out.println("Random IV: " + byteArrayToHexString(mIV.toByteArray()));
		return byteArrayToHexString(mIV.toByteArray());
	}

	public static String ALGORITHM = "AES";
	private static String AES_ECB_NOPADDING = "AES/ECB/NoPadding";
	private static String AES_CBC_PKCS7PADDING = "AES/CBC/PKCS7Padding";

	// KEY SIZE
	public static int AES_128 = 128;

	// BLOCK SIZE
	public static int blockSize = 16;

	/**** ENCRYPTION ****/

	// AES with IV and padding
	public static byte[] encryptCBC(byte[] key, byte[] iv, byte[] data) throws Exception {
		return encryptDecrypt(AES_CBC_PKCS7PADDING, Cipher.ENCRYPT_MODE ,key, iv, data);
	}

	public static byte[] decryptCBC(byte[] key, byte[] iv, byte[] data) throws Exception {
		return encryptDecrypt(AES_CBC_PKCS7PADDING, Cipher.DECRYPT_MODE, key, iv, data);
	}

	// AES with no IV and no padding
	public static byte[] encryptECB(byte[] key, byte[] data) throws Exception {
		return encryptDecrypt(AES_ECB_NOPADDING, Cipher.ENCRYPT_MODE, key, null, data);
	}

	public static byte[] decryptECB(byte[] key, byte[] data) throws Exception {
		return encryptDecrypt(AES_ECB_NOPADDING, Cipher.DECRYPT_MODE, key, null, data);
	}

	/**
	 * A null iv picks the two-argument init, which is how the ECB calls run without an IV; any
	 * other iv is wrapped in an IvParameterSpec. The key length sets the AES variant, e.g. a
	 * 16-byte key gives AES-128.
	 */
	private static byte[] encryptDecrypt(String transformationType, int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
		Cipher mCipher = Cipher.getInstance(transformationType);
		SecretKeySpec mKeySpec = new SecretKeySpec(key, ALGORITHM);
		if (iv != null){
			IvParameterSpec mIVSpec = new IvParameterSpec(iv);
			mCipher.init(mode, mKeySpec, mIVSpec);
		} else {
			mCipher.init(mode, mKeySpec);
		}
		// All data is processed in one call. A wrong key length, or ECB input that is not a
		// multiple of 16 bytes, surfaces as an exception to the caller.
		return mCipher.doFinal(data);
	}

	public static String byteArrayToHexString(byte[] data) {

		StringBuilder output = new StringBuilder();
		for (byte mData : data) {
			// Masking with 0xFF keeps negative bytes to two digits, e.g. (byte)-17 prints as "ef".
			output.append(String.format("%02x", mData & 0xFF));
		}
		return output.toString();
	}

}
