/*
 * Builds and parses an encrypted frame made of a start byte, a two-byte length, the ECB-encrypted
 * IV, the CBC-encrypted datagram and a two-byte CRC16 Modbus. The sending constructor encrypts,
 * frames and byte-stuffs a datagram, and getData returns the stuffed bytes. The receiving
 * constructor unstuffs raw bytes into mAesData. isPacketCompleteAndCrcValid then checks that frame
 * and may trim it, and getDecryptedDatagramPacket reverses the encryption with the same key.
 */
package de.synevia.emotion_m25.communication;

import de.synevia.emotion_m25.helpers.DataHelpers;
import de.synevia.emotion_m25.helpers.UnsignedBigInt;
import de.synevia.log.AL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Helper class to temporarily store uncomplete AES packet
 */

public class AESPacket {

	/**
	 * Unstuffed frame that every check and decrypt reads: start byte at 0, length at 1 and 2,
	 * encrypted IV from 3, then ciphertext and the CRC in the last two bytes.
	 */
	private byte[] mAesData;
	private byte[] mPayloadEnc;
	private byte[] mIvEnc;
	private byte[] mAesWithDelim;

	private static final int BITMASK_FFFF = 0xFFFF;

	public AESPacket(M25DatagramPacket mDatagramPacket, byte[] key, UnsignedBigInt iv) {
		//IV encryption with ECB method
		try {
			// The plain IV is used as the CBC IV and is also sent ECB-encrypted, so the receiver
			// can recover it. If any step throws, the trace is printed and the fields stay unset,
			// so getData returns null.
			this.mIvEnc = AES.encryptECB(key, iv.toByteArray());
			//encrypt incoming packet with CBC method
			this.mPayloadEnc = AES.encryptCBC(key, iv.toByteArray(), mDatagramPacket.getDataToSend());

			buildAesAndAttachCRC();
			attachDelimiters();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public AESPacket(byte[] mAesWithDelim) {
		this.mAesWithDelim = mAesWithDelim;
		removeDelimiters();
	}

	private void buildAesAndAttachCRC(){
		// The five extra bytes are the start byte, two length bytes and two CRC bytes. A 16-byte
		// IV and 32 bytes of ciphertext give a 53-byte frame.
		mAesData = new byte[mIvEnc.length + mPayloadEnc.length + 5];

		mAesData[0] = M25CommunicationProtocol.DLE;
		System.arraycopy(mIvEnc, 0, mAesData, 3, mIvEnc.length);
		System.arraycopy(mPayloadEnc, 0, mAesData, 3 + mIvEnc.length , mPayloadEnc.length);

		AL.v("SEND PAYLOAD: " + DataHelpers.byteArrayToHexString(mPayloadEnc, false , ""));

		// put in length information
		int mPacketLength = mAesData.length - 1;
		// The length counts every byte after the start byte, CRC included, so the 53-byte frame
		// stores 52 as 0x00 0x34.
		setLengthInformation((short)mPacketLength);

		// CRC
		byte[] mCRC = CRC16Modbus.calcCRC(mAesData, mAesData.length - 2);
		// The CRC covers all bytes before it. calcCRC's second byte is written first and its first
		// byte last.
		mAesData[mAesData.length - 2] = mCRC[1];
		mAesData[mAesData.length - 1] = mCRC[0];
	}

	private synchronized void setLengthInformation(short mSize){
		// insert length information with following bit mask
		// 0xFF00 =  1111111100000000
		mAesData[1] = (byte) ((mSize & (short) 0xFF00) >> 8);

		// insert length information with following bit mask
		// 0xFF =  0000000011111111
		mAesData[2] = (byte)(mSize & (short) 0xFF);
	}

	private synchronized short getLengthInformation(){
		if (mAesData.length <= 2)
			return 0;

		// Rebuilds the big-endian length; the low byte is masked so it stays unsigned.
		return (short) ((((short)mAesData[1]) << 8) | (mAesData[2] & 0xFF));
	}

	/**
	 * Attach byte stuffing delimiters to AES data package
	 */
	private synchronized void  attachDelimiters(){
		List<Byte> mDataPacketWithEscapings = new ArrayList<Byte>();
		for (int i = 0; i < mAesData.length; i++) {
			// Each DLE after index 0 is doubled so an inner 0xEF cannot be read as a frame start.
			// For example, 0x12 0xEF 0x34 goes out as 0x12 0xEF 0xEF 0x34.
			if (mAesData[i] == M25CommunicationProtocol.DLE && i != 0)
				mDataPacketWithEscapings.add(M25CommunicationProtocol.DLE);
			mDataPacketWithEscapings.add(mAesData[i]);
		}
		mAesWithDelim = new byte[mDataPacketWithEscapings.size()];
		for (int i = 0; i < mDataPacketWithEscapings.size(); i++)
			mAesWithDelim[i] = mDataPacketWithEscapings.get(i);
	}

	/**
	 * Remove byte stuffing to normalize the package data
	 */
	private void removeDelimiters(){
		byte[] mTempAesDataPacket = new byte[mAesWithDelim.length];
		mTempAesDataPacket[0] = mAesWithDelim[0];
		int mCurrentLength=1;
		// Index 0 is copied unchanged. After it, a doubled DLE collapses to one and a lone DLE is
		// dropped, so 0xEF 0x01 0xEF 0xEF 0x02 becomes 0xEF 0x01 0xEF 0x02.
		for (int i = 1; i < mAesWithDelim.length; i++){
			if (mAesWithDelim[i] != M25CommunicationProtocol.DLE){
				mTempAesDataPacket[mCurrentLength] = mAesWithDelim[i];
				mCurrentLength++;
			} else if (i < mAesWithDelim.length - 1 && mAesWithDelim[i + 1] == M25CommunicationProtocol.DLE){
				mTempAesDataPacket[mCurrentLength] = mAesWithDelim[i + 1];
				mCurrentLength++;
				i++;
			}
		}
		mAesData = new byte[mCurrentLength];
		System.arraycopy(mTempAesDataPacket, 0, mAesData, 0, mCurrentLength);
	}

	public synchronized byte[] getData(){
		return mAesWithDelim;
	}

	public synchronized  boolean isCrcValid(){
		// Compares the stored CRC bytes in the same swapped order that buildAesAndAttachCRC writes
		// them.
		if (mAesData.length <= 2)
			return false;

		byte[] crc = CRC16Modbus.calcCRC(mAesData, mAesData.length - 2 );
		return mAesData[mAesData.length - 2] == crc[1] && mAesData[mAesData.length - 1] == crc[0];
	}


	public synchronized  M25DatagramPacket getDecryptedDatagramPacket(byte[] key) throws Exception{
		AL.v("complete to decrypt: " + DataHelpers.byteArrayToHexString(mAesData, false, ""));
		//efop
		byte[] efop = Arrays.copyOfRange(mAesData, 0, 3);
		//IV
		byte [] ivEnc = Arrays.copyOfRange(mAesData, 3, 19);
		// Bytes 3 to 18 hold the encrypted IV. It is decrypted first because it is the CBC IV for
		// the payload.
		byte[] mIvDec = AES.decryptECB(key, ivEnc);
		AL.v("decrypted IV: " + DataHelpers.byteArrayToHexString(mIvDec, false, ""));
		//payload without crc
		byte[] mPayloadEnc = Arrays.copyOfRange(mAesData, 19, mAesData.length - 2);
		AL.v("decrypt: " + DataHelpers.byteArrayToHexString(mPayloadEnc, false , ""));
		byte[] mPayload = AES.decryptCBC(key, mIvDec, mPayloadEnc);
		// The first six plain bytes become header fields and the rest is appended as data; a
		// payload shorter than six bytes throws.
		M25DatagramPacket mDecryptedPacket =
				new M25DatagramPacket(mPayload[0], mPayload[1], mPayload[2], mPayload[3], mPayload[4], mPayload[5]);
		mDecryptedPacket.appendBytes(Arrays.copyOfRange(mPayload, 6, mPayload.length));
		mDecryptedPacket.prepareForSend();
		return  mDecryptedPacket;
	}

	public synchronized boolean isPacketCompleteAndCrcValid(){
		// delimiters have to be removed
		// so, that the length information
		// is in the right byte position
		removeDelimiters();

		// removeDelimiters rebuilds mAesData from mAesWithDelim, so each call starts from the full
		// received bytes and undoes any earlier trim.
		short mIncomingSize = getLengthInformation();

		if (mIncomingSize != mAesData.length - 1){
			cutOffInvalidTail();
		}


		// The length is read again because a trim may have put a different frame, with its own
		// length bytes, in mAesData.
		if ((getLengthInformation() == mAesData.length - 1) && isCrcValid())
			return true;
		else
			return false;
	}

	private synchronized void cutOffInvalidTail(){
		int mPosStart = 0;
		// Acts only when there are more bytes than the length claims. With a length of 20 and 30
		// bytes, part one is bytes 0 to 20, and part two is bytes 21 to 29 with a start byte in
		// front.
		short mSizeLowerBits = (short) ((mAesData.length & BITMASK_FFFF) - 1);
		short mIncomingSize = getLengthInformation();

		if (mSizeLowerBits > mIncomingSize){
			byte[] mBufferPartOne = ArrayUtils.subarray(mAesData, mPosStart, mPosStart + mIncomingSize + 1);
			byte[] mBufferPartTwo = ArrayUtils.subarray(mAesData, mPosStart + mIncomingSize + 1, mSizeLowerBits + 1);
			byte[] mBufferPartTwoWithStart = ArrayUtils.addAll(new byte[]{M25CommunicationProtocol.START_BYTE}, mBufferPartTwo );

			// The leftover is kept when it forms a complete datagram on its own; otherwise only
			// the first frame is kept.
			if ((new M25DatagramPacket(mBufferPartTwoWithStart)).isPackageComplete())
				mAesData = mBufferPartTwoWithStart;
			else
				mAesData = mBufferPartOne;
		}
	}

	void print(String s) {
		AL.v( s + " " + DataHelpers.byteArrayToHexString(mAesData ,false,""));
	}
}
