/*
 * Encrypts a message for a receiver's EC public key and decrypts it with the matching private key.
 * encode runs ECDH between a fresh 256-bit ephemeral key and the receiver key, hashes the secret
 * with sharedInfo into an AES-256 key, and seals the message with AES-GCM behind a 4-byte receiver
 * id and the ephemeral key. decode splits that layout and repeats the agreement from the
 * receiver's side. sharedInfo is built once from the merchant name and feeds every derivation, so
 * both sides need the same name to reach the same key.
 */
package com.tortaro.hce;

import com.tortaro.common.Bytes;
import com.tortaro.common.Utils;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VasProtocol {
	private static final String ENCRYPT_ALGO = "AES/GCM/NoPadding";
    /**
     * A 128-bit setting means a 16-byte tag: doFinal appends it when encrypting, and checks and
     * strips it when decrypting, throwing a BadPaddingException subclass on a mismatch.
     */
    private static final int TAG_LENGTH_BIT = 128;
    // AlgorithmID is str"id-aes256-GCM"
    // partyA : The alphanumeric identifier of a Payer
	// partyB : The alphanumeric identifier of a Payee
    private static final byte[] PARTY_A_ID = Bytes.fromAscii("TortaRo encrypted NFC message");
    private static final byte[] IV = Bytes.fromHex("00000000000000000000000000000000");
    
    protected byte[] merchantId;
    protected byte[] sharedInfo;
    
    
    public VasProtocol(String merchantName) throws NoSuchAlgorithmException {
    	merchantId = MessageDigest.getInstance("SHA-256").digest(Bytes.fromAscii(merchantName));
    	// With the 13-byte algorithm id, the 29-byte PARTY_A_ID and the 32-byte merchantId digest,
    	// sharedInfo is 1+13+29+32 = 75 bytes.
    	sharedInfo = generateSharedInfo(Bytes.fromAscii("id-aes256-GCM"), PARTY_A_ID, merchantId);
    }
	
    /**
     * Generate common shared information for vas protocol.
     * 
     * @param algorithmId
     * @param partyAId 	Sender id
     * @param partyBId 	Receiver id
     * @return
     */
    public static byte[] generateSharedInfo(byte[] algorithmId, byte[] partyAId, byte[] partyBId) {
    	// The leading 13 equals the length of "id-aes256-GCM"; it is a constant, not computed from
    	// algorithmId.
    	return Bytes.concat(new byte[] { 13 }, algorithmId, partyAId, partyBId);
    }
    
	/**
	 * Derives final derived key from shared secret and sharedInfo
	 * 
	 * @param sharedSecret
	 * @param sharedInfo
	 * @return
	 * @throws NoSuchAlgorithmException 
	 */
	public static byte[] deriveKey(byte[] sharedSecret, byte[] sharedInfo) throws NoSuchAlgorithmException {
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
		messageDigest.update(sharedSecret);
		// The big-endian counter 1 makes this a single round of a counter-based hash KDF; one
		// SHA-256 output gives the 32 bytes an AES-256 key needs.
		messageDigest.update(new byte[] { 0, 0, 0, 1 });
		messageDigest.update(sharedInfo);
		
		return messageDigest.digest();
	}

	public static byte[] generateSharedSecret(ECPrivateKey privateKey, ECPublicKey publicKey) throws NoSuchAlgorithmException, InvalidKeyException {
		KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
		keyAgreement.init(privateKey);
		keyAgreement.doPhase(publicKey, true);
		
		return keyAgreement.generateSecret();
	}
	
	public byte[] decode(ECPrivateKey receiverKey, byte[] encryptedMessage) throws NoSuchAlgorithmException, InvalidParameterSpecException, InvalidKeySpecException, 
			InvalidKeyException, IllegalBlockSizeException, InvalidAlgorithmParameterException, NoSuchPaddingException, BadPaddingException {
		
		// decode expects the receiver id in the first 4 bytes, 32 ephemeral key bytes after it,
		// and the GCM ciphertext with its tag after that.
		byte[] receiverId = Bytes.slice(encryptedMessage, 0, 4);
		byte[] ephemeralPublicKey = Bytes.slice(encryptedMessage, 4, 32 + 4);
		byte[] encryptedData = Bytes.slice(encryptedMessage, 32 + 4, -1);
		
		// Compute common Diffie Hellman point
		byte[] sharedSecret = VasProtocol.generateSharedSecret(receiverKey, Utils.getPublicKeyFromBytes(ephemeralPublicKey, (byte) 0));
		byte[] derivedKey = VasProtocol.deriveKey(sharedSecret, this.sharedInfo);
		
		return VasProtocol.decrypt(derivedKey, encryptedData);
	}

	public byte[] encode(ECPublicKey peerPublicKey, byte[] unencryptedMessage) throws NoSuchAlgorithmException, 
		IllegalBlockSizeException, InvalidKeyException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException {
		// Each call draws a new ephemeral pair, so encoding the same message twice for one
		// receiver uses different derived keys.
		return encode(peerPublicKey, VasProtocol.generateEphemeralKeyPair(), unencryptedMessage);
	}

	public byte[] encode(ECPublicKey receiverPublicKey, final KeyPair ephemeralKeyPair, byte[] unencryptedMessage) 
		throws BadPaddingException, InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, NoSuchPaddingException, 
		InvalidAlgorithmParameterException {

		// Calculate common Diffie Hellman point
		byte[] sharedSecret = VasProtocol.generateSharedSecret((ECPrivateKey) ephemeralKeyPair.getPrivate(), receiverPublicKey);
		byte[] derivedKey = VasProtocol.deriveKey(sharedSecret, this.sharedInfo);
	
		byte[] receiverBytes = Utils.getCompressedPublicKey(receiverPublicKey);
		byte[] ephemeralKeyBytes = Utils.getCompressedPublicKey((ECPublicKey) ephemeralKeyPair.getPublic());
		byte[] encryptedMessage = VasProtocol.encrypt(derivedKey, unencryptedMessage);


		byte[] sha256ReceiverBytes = MessageDigest.getInstance("SHA-256").digest(receiverBytes);
		// The receiver id is the first 4 bytes of SHA-256 over the compressed receiver key, not
		// the key itself.
		byte[] receiverId = Bytes.slice(sha256ReceiverBytes, 0, 4);
		// Output length is 4 plus the ephemeral key bytes plus the message length plus the 16 tag
		// bytes.
		return Bytes.concat(receiverId, ephemeralKeyBytes, encryptedMessage);
	}

	public static byte[] encrypt(byte[] dataKey, byte[] unencryptedMessage) throws BadPaddingException, 
			IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
		return VasProtocol.cipher(dataKey, unencryptedMessage, Cipher.ENCRYPT_MODE);
	}
	
	public static byte[] decrypt(byte[] dataKey, byte[] encryptedData) throws BadPaddingException, 
			IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
		return VasProtocol.cipher(dataKey, encryptedData, Cipher.DECRYPT_MODE);
	}

	public static byte[] cipher(byte[] dataKey, byte[] data, int mode) throws 
		BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException, 
		InvalidAlgorithmParameterException, InvalidKeyException {
		
		SecretKeySpec secretKeySpec = new SecretKeySpec(dataKey, "AES");
		Cipher cipher = Cipher.getInstance(ENCRYPT_ALGO);
		// A new Cipher is created on every call, so encrypt and decrypt share no cipher state.
		cipher.init(mode, secretKeySpec, new GCMParameterSpec(TAG_LENGTH_BIT, IV));
		
		return cipher.doFinal(data);
	}

	public static KeyPair generateEphemeralKeyPair() throws NoSuchAlgorithmException {
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC");
		keyPairGenerator.initialize(256);

		final int maxTries = 64;
		for (int i = 0; i < maxTries; i++) {
			KeyPair ephemeralKeyPair = keyPairGenerator.generateKeyPair();
			BigInteger yCoordinate = ((ECPublicKey) ephemeralKeyPair.getPublic()).getW().getAffineY();
			// Only even-y keys are returned; decode rebuilds the ephemeral key from 32 bytes and a
			// fixed 0 argument, so both sides assume one y parity.
			boolean isYCoordinateEven = !yCoordinate.testBit(0);

			if (isYCoordinateEven) {
				return ephemeralKeyPair;
			}
		}

		// After 64 odd-y draws this returns null, and the two-argument encode then fails when it
		// reads the private key.
		return null;
	}
}
