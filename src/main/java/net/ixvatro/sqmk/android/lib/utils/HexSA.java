/*
 * Encrypts and decrypts text with a public or private key that is supplied as a hex string, plus a
 * cipher transformation of the form Algorithm/Mode/Padding. Each constructor turns the hex into
 * bytes and builds the key through KeyFactory for the transformation's first part: X.509 encoding
 * for a public key, PKCS#8 for a private key. encode turns text into ISO-8859-1 bytes, runs them
 * through code in encrypt mode and returns lowercase hex. decode reverses those steps.
 * Construction failures are raised as HexSAException, with the underlying exception as its cause
 * where there is one.
 */
package net.ixvatro.sqmk.android.lib.utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import net.ixvatro.sqmk.android.lib.IXVATROApplication;

/**
 * 16進文字列の暗号化と復元
 */
public class HexSA {

    /**
     * 例外
     */
    public class HexSAException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * ISO-8859-1 maps characters 0 to 255 one-to-one onto bytes; characters above U+00FF cannot be
     * encoded this way.
     */
    private static final String CHAR_ENCODE = "ISO-8859-1";
    private static final long serialVersionUID = 1L;

    private Key mKey;
    private String mCode;

    /**
     * コンストラクタ
     * @param skey 16進文字列の公開鍵
     * @param code 暗号方式 (アルゴリズム/モード/パディング)
     */
    public HexSA(String skey, String code) throws HexSAException {
        super();

        // 変数の初期化
        if (skey == null) {
            throw new HexSAException();
        }
        mKey = null;
        mCode = code;

        // At least three slash-separated parts are required. For example, RSA/ECB/PKCS1Padding
        // gives params[0] = RSA as the KeyFactory algorithm.
        String[] params = mCode.split("/");
        if (params.length < 3) {
            mCode = null;
            throw new HexSAException();
        }

        // 16進文字列をバイト配列へ変換する
        byte[] trans = new byte[skey.length() / 2];
        int idx = 0;
        try {
            // Two hex digits make one byte, so "0aff" becomes {0x0a, (byte)0xff}. A string of odd
            // length makes the last substring go past the end; that exception is caught below and
            // wrapped.
            for (int i = 0; i < skey.length(); i += 2) {
                trans[idx ++] = (byte)Integer.parseInt(
                    skey.substring(i, i + 2), 16);
            }

            // 鍵の生成
            mKey = java.security.KeyFactory.getInstance(
                params[0]).generatePublic(new X509EncodedKeySpec(trans));

        } catch (Exception ex) {
            mKey = null;
            HexSAException hex = new HexSAException();
            hex.initCause(ex);
            throw hex;
        }
    }

    /**
     * コンストラクタ <br>
     * プライベートキーの場合はこちらを使う
     * @param skey 16進文字列の秘密鍵
     * @param code 暗号方式 (アルゴリズム/モード/パディング)
     */
    public HexSA(String skey, String code, Boolean type) throws HexSAException {
        super();

        // 変数の初期化
        mKey = null;
        // The Boolean argument only selects this overload; its value is never read.
        mCode = code;

        String params[] = mCode.split("/");
        if (params.length < 3) {
            mCode = null;
            throw new HexSAException();
        }

        // 16進文字列をバイト配列へ変換する
        byte[] trans = new byte[skey.length() / 2];
        int idx = 0;
        try {
            for (int i = 0; i < skey.length(); i += 2) {
                trans[idx ++] = (byte)Integer.parseInt(
                    skey.substring(i, i + 2), 16);
            }

            // 鍵の生成
            mKey = java.security.KeyFactory.getInstance(
                params[0]).generatePrivate(new PKCS8EncodedKeySpec(trans));

        } catch (Exception ex) {
            mKey = null;
            HexSAException hex = new HexSAException();
            hex.initCause(ex);
            throw hex;
        }
    }

	//----------------------------------------------
    // 暗号の変換
	//----------------------------------------------
    private byte[] code(int mode, byte[] data) throws HexSAException {
        // Both constructors throw instead of leaving these null. encode and decode pass a null
        // result on to their callers.
        if (mKey == null || mCode == null) {
            return null;
        }

        try {
			Cipher cipher = Cipher.getInstance(mCode);
			cipher.init(mode, mKey);

			int len;
			// Data is fed in chunks of the block size, and the last chunk is trimmed to what
			// remains. Example: block size 16 and 40 bytes give chunks of 16, 16 and 8. A cipher
			// that reports a block size of 0 takes the rest of the data in one call.
			for (int loc = 0; loc < data.length; loc += len)
			{
				len = cipher.getBlockSize();
				// A cipher without a block size (0) takes the rest at once.
				if (len <= 0 || loc + len >= data.length) {
					len = data.length - loc;
				}
				cipher.update(data, loc, len);
			}
			// 変換の完了
			return cipher.doFinal();
	    } catch (Exception e) {
		    // 変換に失敗
            IXVATROApplication.printStackTrace(this, e);
            HexSAException hex = new HexSAException();
			hex.initCause(e);
			throw hex;
		}
    }

	/**
     * 暗号化に通す
     */
	public String encode(String phrz) throws HexSAException {

		byte[] comm;
		try {
			comm = code(Cipher.ENCRYPT_MODE, phrz.getBytes(CHAR_ENCODE));

		} catch (UnsupportedEncodingException ex) {
			HexSAException hex = new HexSAException();
			hex.initCause(ex);
			throw hex;
		}
		if (comm == null) {
			return null;
		}

		// バイト配列を16進文字列へ変換する
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < comm.length; i ++) {
			// & 0xFF turns the signed byte into 0 to 255, and a single digit gets a leading zero
			// (0x0a becomes "0a"). Every byte therefore becomes exactly two lowercase hex
			// characters.
			String codestr = Integer.toHexString(comm[i] & 0xFF);
			if (codestr.length() < 2) { codestr = "0" + codestr; }
			sb.append(codestr);
		}
		return sb.toString();
	}

    public String decode(String encrypto) throws HexSAException {

		// 16進文字列をバイト配列へ変換する
        byte[] randArray = new byte[encrypto.length() / 2];
		// Characters are read in pairs; a trailing odd character is ignored because the array
		// length is length / 2. A non-hex pair raises NumberFormatException, which is not wrapped.
		for (int i = 0; i < randArray.length; i ++) {
			randArray[i] = (byte)(Integer.parseInt(
				encrypto.substring(i << 1, (i << 1) + 2), 16) & 0xFF);
		}

		// 暗号解除
		byte[] bytes = code(Cipher.DECRYPT_MODE, randArray);
		if (bytes == null) {
			return null;
		}
		// ISO-8859-1 maps each byte back to one character, mirroring encode.
		return new String(bytes, Charset.forName(CHAR_ENCODE));
    }
}
