package com.tortaro.hce;

import com.tortaro.common.Bytes;
import com.tortaro.common.Utils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Builds, or parses, the 77-template reply. It holds a counter, a cryptogram version and an
 * encrypted payload, as TLVs in that order, followed by 9000.
 */
public class NemaURPerformSecurityOperationResponse {
	private static Short count = 0;
	
	// Tags
	private static final byte[] CD_COUNT_TAG 			= Bytes.fromHex("DF8117");
	/**
	 * Each tag is 3 bytes. The fixed template size is therefore 3+1+2 + 2 + 3+1+4 + 3+1 + 2 = 22
	 * bytes, before the cryptogram itself.
	 */
	private static final byte[] CD_CRYPTOGRAM_VER_TAG 	= Bytes.fromHex("DF8145");
	private static final byte[] CD_CRYPTOGRAM_TAG 		= Bytes.fromHex("DF8116");
	
	// cryptogram_version = b's' + b'c' + major_version(1b) + minor_version(1b)
	private static final byte[] CD_CRYPTOGRAM_VER = {0x73, 0x63, 0x00, 0x01};
	
	// Structure of APDU template:
	// 													+2    (0x0077 + apduLength(1b))
	// 	 * CD_COUNT_TAG + cdCountLength + cdCount       +1 +2
	// +  CD_CRYPTOGRAM_VER_TAG + ver.length + ver      +1 +ver.length
	// +  CD_CRYPTOGRAM_TAG + cdCryptogramLength + data +1 +cdCryptogramLength
	// + (0x9000)                                       +2
	private static final int APDU_TMPL_LENGTH =  NemaURPerformSecurityOperationResponse.CD_COUNT_TAG.length + 2 + 1
												+2																		  // 0x0077 + apduLength(1b)
												+ NemaURPerformSecurityOperationResponse.CD_CRYPTOGRAM_VER_TAG.length + 1 +  NemaURPerformSecurityOperationResponse.CD_CRYPTOGRAM_VER.length
												+ NemaURPerformSecurityOperationResponse.CD_CRYPTOGRAM_TAG.length + 1        				// This  must be added to cryptogram.length on encode()
												+ 2;																							// 0x9000
	
	protected VasProtocol vasProtocol;
	
	protected ECPublicKey publicKeyA;
	protected ECPrivateKey privateKeyB;
	
	protected byte[] message;
	
	/**
	 * @return the message
	 */
	public byte[] getMessage() {
		return message;
	}

	/**
	 * @return the privateKeyB
	 */
	public ECPrivateKey getPrivateKeyB() {
		return privateKeyB;
	}

	// Sending message
	protected int cdCount;
	protected byte[] cdCryptogramVer; // cryptogram_version = b's' + b'c' + major_version(1b) + minor_version(1b)
	
	public NemaURPerformSecurityOperationResponse(String merchantName, ECPublicKey publicKeyA, byte[] message) throws NoSuchAlgorithmException, InvalidKeyException {
		// The counter is static, so every instance takes the next value, shared across all flows.
		this.cdCount = count++;
		this.cdCryptogramVer = CD_CRYPTOGRAM_VER;
		this.vasProtocol = new VasProtocol(merchantName);
		
		// Sender
		this.message = message;
		this.publicKeyA = publicKeyA;
		this.privateKeyB = null;
	}
	
	/**
	 * Receiver side: parses the TLVs and decrypts the payload. If any of the three tags is
	 * missing, the map lookup returns null and this throws NullPointerException.
	 */
	public NemaURPerformSecurityOperationResponse(String merchantName, final KeyPair receiverKeyPair, byte[] encodedApdu) throws 
		InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, InvalidAlgorithmParameterException,
		NoSuchPaddingException, BadPaddingException, InvalidKeySpecException, InvalidParameterSpecException {
		
		this.vasProtocol = new VasProtocol(merchantName);
		// Receiver
		
		// Parse encodedApdu
		// create and get Map of: Tag (string) and Data value (byte[])
		this.privateKeyB = (ECPrivateKey) receiverKeyPair.getPrivate();
		
		
		HashMap<String, ArrayList<byte[]>> parsed = Utils.parseTLV(encodedApdu, 2);
		
		byte[] cdCountBytes = parsed.get("DF8117").get(0);
		this.cdCount =  ((cdCountBytes[0] & 0xff) << 8) | (cdCountBytes[1] & 0xff);
		this.cdCryptogramVer = parsed.get("DF8145").get(0);
		
		byte[] encryptedMessage = parsed.get("DF8116").get(0);
		// Decryption needs the same merchant name as the sender, because it feeds the derived key.
		this.message  = this.vasProtocol.decode(this.privateKeyB, encryptedMessage);
	}
	
	// Generic function for appending TLV
	private int appendTLV(byte[] dst, int position, byte[] tag, byte[] data) {
		// Copy tag
		System.arraycopy(tag, 0, dst, position, tag.length);
		// The length is one byte, so data over 255 bytes cannot be encoded. dst must have room for
		// the tag, 1 length byte and the data.
		dst[position+ tag.length] = (byte)data.length;	// data length
		position += tag.length + 1;
        
		// Copy data value
		System.arraycopy(data, 0, dst, position, data.length);
		
		// Index of the next free byte, so calls can be chained.
		return position + data.length;
	}

	public byte[] encode() throws BadPaddingException, InvalidKeyException, NoSuchAlgorithmException, 
			IllegalBlockSizeException, NoSuchPaddingException, InvalidAlgorithmParameterException {

		// Encrypt
		byte[] encryptedMessage = vasProtocol.encode(this.publicKeyA, this.message);
		
		// Creating encoded apdu with Length Raw value coding (TLV)
		
		byte[] encodedApdu = new byte[APDU_TMPL_LENGTH + encryptedMessage.length];
		
		// Add 0x0077 + apduLength(1b)
		encodedApdu[0] = 0x77;		// Response template tag
		// Counts everything after this byte except the final 9000. For example, a 60-byte
		// cryptogram gives 82 bytes in total and writes 78 here.
		encodedApdu[1] = (byte)(encodedApdu.length - 4);		// Data length
		
		int position = 2;
		// Counting number of message that have been sent to this PoS, id -> 2 bytes wide
		byte[] cdCountBytes = new byte[] { 
				(byte) (this.cdCount >> 8 & 0xff), 
				(byte) (this.cdCount & 0xff) 
		};
		
		// This order (count, version, cryptogram) fills the template exactly, so the status lands
		// in the last two bytes.
		position = appendTLV(encodedApdu, position, NemaURPerformSecurityOperationResponse.CD_COUNT_TAG, cdCountBytes);		
		position = appendTLV(encodedApdu, position, NemaURPerformSecurityOperationResponse.CD_CRYPTOGRAM_VER_TAG, NemaURPerformSecurityOperationResponse.CD_CRYPTOGRAM_VER);		
		position = appendTLV(encodedApdu, position, NemaURPerformSecurityOperationResponse.CD_CRYPTOGRAM_TAG, encryptedMessage);
        
		// Add response status success (0x9000)
		encodedApdu[position++] = (byte)0x90;
		encodedApdu[position] = (byte)0x00;
		
		
		
		return encodedApdu;
	}
}
