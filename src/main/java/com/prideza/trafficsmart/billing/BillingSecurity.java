package com.prideza.trafficsmart.billing;

import android.util.Base64;

import com.prideza.trafficsmart.MyLog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data comes from the market: the market signs it with its private key, and
 * it must verify against the market's public key given here.
 */
public class BillingSecurity {
	private static final String TAG = "BillingSecurity";

	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	private static PublicKey sPublicKey;

	/**
	 * Takes the market's public key as base64 of its X.509 encoding. An empty or broken key leaves
	 * no key, and then nothing verifies.
	 */
	public static void setPublicKey(String base64Key) {
		sPublicKey = null;
		try {
			byte[] decodedKey = Base64.decode(base64Key, Base64.DEFAULT);
			sPublicKey = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
					.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (Exception e) {
			MyLog.w(TAG, "no market public key");
		}
	}

	/**
	 * True only if the base64 signature is the market's signature of the signed data.
	 */
	static boolean verify(String signedData, String signature) {
		if (sPublicKey == null) {
			return false;
		}
		try {
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(sPublicKey);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			MyLog.e(TAG, "signature check failed", e);
			return false;
		}
	}
}
