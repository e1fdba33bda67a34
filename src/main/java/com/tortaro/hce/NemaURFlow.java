/*
 * Answers card-emulation command APDUs by matching each command's leading bytes against three
 * fixed headers. SELECT and READ RECORD get fixed TLV templates whose length byte is patched in
 * place. The security-operation command gets a freshly built encrypted response that carries the
 * key and message given to the constructor.
 */
package com.tortaro.hce;

import android.util.Log;

import com.tortaro.common.Bytes;

import java.security.interfaces.ECPublicKey;

public class NemaURFlow {
	private static final String TAG = "NemaURFlow";
	
	// Request APDUs
	private static final byte[] SELECT_APDU_HEADER 					= Bytes.fromHex("00A40400");
	private static final byte[] READ_RECORD_APDU_HEADER				= Bytes.fromHex("00B2010C00");
	private static final byte[] PERFORM_SECURITY_OPERATION_HEADER 	= Bytes.fromHex("802A8280");
	
	// AIDs
	private static final String FULL_AID   = "A0000005960501000000000000005343";
	
	// Status Words
	private static final byte[] SW1_SW2_OK			  = Bytes.fromHex("9000");
	private static final byte[] UNKNOWN_CMD_SW 		  = Bytes.fromHex("0000");
	private static final byte[] INTERNAL_EXCEPTION_SW = Bytes.fromHex("6F00");

	// Contactless payment data
	protected ECPublicKey publicKey;
    protected byte[] message;
    
    
    public NemaURFlow(ECPublicKey publicKey, byte[] message) {
    	this.publicKey = publicKey;
    	this.message = message;
    }
    
	public byte[] processCommandApdu(byte[] commandApdu) {

		
		// Any command whose prefix matches none of the headers falls through and gets this
		// two-byte reply with no data.
		byte[] response = UNKNOWN_CMD_SW;

		// SELECT
		if (Bytes.startsWith(commandApdu, SELECT_APDU_HEADER)) {
			Log.i(TAG, "SELECT");
			
			String resultData = "6FFF"; // ff is length byte and should be updated
			// FULL_AID has 32 hex digits, so this appends 8410, a length of 16 bytes.
			resultData += String.format("84%02x", FULL_AID.length() / 2);
			resultData += FULL_AID;
			resultData += "A508DF81450401000000";

			byte[] APDU = Bytes.fromHex(resultData);
			byte[] fullResultData = Bytes.concat(APDU, SW1_SW2_OK);
			// The template is 2+2+16+10 = 30 bytes, plus 2 status bytes for 32 in all; leaving out
			// the 2-byte header and the status word writes 28 over the FF placeholder.
			fullResultData[1] = (byte) (fullResultData.length-4);
			response = fullResultData;
		
		// READ_RECORD
		} else if (Bytes.startsWith(commandApdu, READ_RECORD_APDU_HEADER)) {
			Log.i(TAG, "READ RECORD");

			String resultData = "70FF"; // ff is length byte and should be updated
			resultData += "DF814000";
			resultData += "DF814100";
			resultData += "DF814400";

			byte[] APDU = Bytes.fromHex(resultData);
			byte[] fullResultData = Bytes.concat(APDU, SW1_SW2_OK);
			// Same rule: 2+4+4+4 data bytes plus 2 status bytes is 16 in total, so this writes 12.
			fullResultData[1] = (byte) (fullResultData.length-4);
			response = fullResultData;
			
		// PERFORM_SECURITY_OPERATION
		} else if (Bytes.startsWith(commandApdu, PERFORM_SECURITY_OPERATION_HEADER)) {
			Log.i(TAG, "PERFORM SECURITY OPERATION");
			try {
				NemaURPerformSecurityOperationResponse performSecurityOperationResponse = 
						new NemaURPerformSecurityOperationResponse("pass.com.tortaro.app", this.publicKey, this.message);
				response = performSecurityOperationResponse.encode();
			} catch (Exception ex) {
				// Key, encryption and encoding failures all collapse into 6F00 with no data.
				response = INTERNAL_EXCEPTION_SW;
			}
		}
		
		return response;
	}
}
