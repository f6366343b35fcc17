/*
 * Implements the software key, type "akey.sw". It holds one shared instance, which addDefaultASKey
 * creates and registers. Key storage, encryption, decryption and binding are delegated to
 * ASKeyWrapper. Each message or file operation opens a connection with connectDev, passes its id
 * to every wrapper call, and releases it with disconnectDev. File encryption sends 512-byte
 * chunks, while decryption reads 528-byte encrypted chunks, 16 bytes longer than the plain ones.
 * Binding packs its string arguments into fixed-size, zero-padded byte arrays before calling the
 * wrapper.
 */
package app.im.module;

import app.im.sdk.manager.AKeyManager;
import app.utils.DateUtils;
import app.utils.Logger;

import util.EmptyStrings;
import ak.crypto.Md5Util;

import com.view.askey.api.ASKeyWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class ASKey extends AKey {

	/**
	 * The constructor is private and only addDefaultASKey calls it, so this field holds the single
	 * instance.
	 */
	private static ASKey instance = null;
	final ASKeyWrapper keyWrapper = ASKeyWrapper.getInstance();

	/**
	 * status starts as "attached" so that setStatus can compare against a non-null value; the
	 * serial starts empty, so getName returns "akey.sw_" until generateSN runs.
	 */
	private ASKey() {
		super();
		type = "akey.sw";
		status = "attached";
		setSerialNumber("");
	}

	@Override
	public boolean setId(byte[] id) {

		return keyWrapper.setId(id);
	}

	@Override
	public boolean setPublicKey(byte[] publicKey) {

		// Reports success whatever the wrapper does with the key; setPrivateKey below behaves the
		// same way.
		keyWrapper.savePublicKey(publicKey);
		return true;
	}

	@Override
	public boolean setPrivateKey(byte[] privateKey) {

		keyWrapper.savePrivateKey(privateKey);
		return true;
	}

	@Override
	public byte[] generateIdKey(String ukeyType) {
		byte[] idKey = null;
		// tf, bt and sw keys use the plain generator; any other type, such as "akey.usb", uses the
		// AUKey variant.
		if ((ukeyType.equals("akey.tf")) || (ukeyType.equals("akey.bt"))
				|| (ukeyType.equals("akey.sw"))) {
			idKey = keyWrapper.generateIDKey();
		} else {
			idKey = keyWrapper.generateIDKeyForAUKey();
		}

		Logger.i("ASKey", "IDKey generated");
		return idKey;
	}

	@Override
	public boolean storeIdKey(String ukeyType, byte[] idKey) {

		if ((ukeyType.equals("akey.tf")) || (ukeyType.equals("akey.bt"))
				|| (ukeyType.equals("akey.sw"))) {
			keyWrapper.storeIDKey(idKey);
		} else {
			// idKey must hold at least 256 bytes here. Each 128-byte half goes through
			// revertByteArray on its own, and the halves are then joined in their original order;
			// any bytes after 256 are ignored.
			byte[] enc_pi = new byte[128];
			System.arraycopy(idKey, 0, enc_pi, 0, 128);

			byte[] enc_pi_shadow = new byte[128];
			System.arraycopy(idKey, 128, enc_pi_shadow, 0, 128);

			enc_pi = EmptyStrings.revertByteArray(enc_pi);
			enc_pi_shadow = EmptyStrings.revertByteArray(enc_pi_shadow);

			byte[] new_IDKey = new byte[256];
			System.arraycopy(enc_pi, 0, new_IDKey, 0, 128);
			System.arraycopy(enc_pi_shadow, 0, new_IDKey, 128, 128);
			keyWrapper.storeIDKeyForAUKey(new_IDKey);
		}

		return true;
	}

	@Override
	public boolean fileEncrypt(String src, String tgt) {
		Logger.i("ASKey", "fileEncrypt plain file = " + src + ", encr file = " + tgt + " by thread "
				+ Thread.currentThread().getId());

		File inFile = new File(src);
		File outFile = new File(tgt);

		FileInputStream in = null;
		FileOutputStream out;
		try {
			in = new FileInputStream(inFile);
			out = new FileOutputStream(outFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			closeQuietly(in);
			return false;
		}
		// Reads 512 bytes at a time, matching getDataBlkSize. Each call passes the whole buffer;
		// after a short read the rest of it is zeroed.
		byte[] buffer = new byte[512];
		long srcLen = 0;
		long tgtLen = 0;
		byte[] output;

		srcLen = inFile.length();
		// A single connection serves the whole file and is released in the finally block, even
		// when a read or write fails.
		int connID = keyWrapper.connectDev();

		try {
			int n;
			while ((n = in.read(buffer)) != -1) {
				Arrays.fill(buffer, n, buffer.length, (byte) 0);
				output = keyWrapper.EncryptData(connID, buffer);
				out.write(output, 0, output.length);

				tgtLen += output.length;
			}

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			keyWrapper.disconnectDev(connID);
			try {
				in.close();
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean fileDecrypt(String src, String tgt) {
		Logger.i("ASKey", "Decrypt encr file = " + src + ", plain file = " + tgt + " by thread "
				+ Thread.currentThread().getId());

		File outFile = new File(tgt);
		File inFile = new File(src);

		FileInputStream in = null;
		FileOutputStream out;
		try {

			in = new FileInputStream(inFile);
			out = new FileOutputStream(outFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			closeQuietly(in);
			return false;
		}
		byte[] output;
		long srcLen = 0;
		long tgtLen = 0;

		// one encrypted block: 512 data bytes plus 16 extra bytes
		byte[] buf = new byte[528];
		srcLen = inFile.length();
		int blkSize = (int) srcLen / buf.length;
		if (srcLen % buf.length > 0)
			blkSize++;

		int index = 0;

		// Every read passes the whole 528-byte buffer to DecryptData and writes whatever length
		// the wrapper returns.
		int connID = keyWrapper.connectDev();
		try {
			while (in.read(buf) != -1) {
				output = keyWrapper.DecryptData(connID, buf);
				index++;

				out.write(output, 0, output.length);
				tgtLen += output.length;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			keyWrapper.disconnectDev(connID);
			try {
				in.close();
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		Logger.i("ASKey", "file Decrypt: src len = " + srcLen + ", tgt len = " + tgtLen);

		return true;
	}

	/**
	 * Accepts null because opening the input may fail before in is assigned; it also closes the
	 * input when only the output fails to open.
	 */
	private static void closeQuietly(FileInputStream stream) {
		if (stream == null)
			return;
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getDataMtuSize() {
		return 512;
	}

	@Override
	public int getDataBlkSize() {
		return 512;
	}

	@Override
	public byte[] getDeviceSN() {
		return keyWrapper.getDeviceSN();
	}


	public void generateSN(String userInfo) {

		// The MD5 input is userInfo followed by the current date value, upper-cased; the serial
		// becomes "S" plus the first 11 characters, for a total of 12.
		String sn = Md5Util.MD5Encode(userInfo + DateUtils.getCurDateLong()).toUpperCase();
		setSerialNumber("S" + sn.substring(0, 11));
	}

	@Override
	public boolean binding(int option, String info, String param1, String param2) {
		boolean ret = false;
		// info is copied into a zero-padded 128-byte buffer and the parameters into 16-byte ones.
		// The bytes come from the default charset, so info must fit in 128 bytes and param1 and
		// param2 in 16, or arraycopy throws.
		byte[] bytes = info.getBytes();
		if (bytes != null) {
			byte[] bindid = new byte[128];
			Logger.w("ASKey", "before bingding,bytes len:" + bindid.length);
			System.arraycopy(bytes, 0, bindid, 0, bytes.length);
			byte[] pswd = new byte[16];
			byte[] confir = new byte[16];
			// An unknown option leaves ret false. Option 3 clears the serial before calling
			// unbinding, so getName loses it even if the unbinding fails. Option 4 needs no
			// password, and option 5 uses only param2.
			switch (option) {
			case 0:
				bytes = param1.getBytes();
				System.arraycopy(bytes, 0, pswd, 0, bytes.length);
				ret = keyWrapper.binding(bindid, pswd, getName());
				break;
			case 1:
				bytes = param1.getBytes();
				System.arraycopy(bytes, 0, pswd, 0, bytes.length);
				ret = keyWrapper.activate(bindid, pswd);
				break;
			case 2:
				bytes = param1.getBytes();
				System.arraycopy(bytes, 0, pswd, 0, bytes.length);
				bytes = param2.getBytes();
				System.arraycopy(bytes, 0, confir, 0, bytes.length);
				ret = keyWrapper.updateBindingInfo(bindid, getName(), pswd, confir);
				break;
			case 3:
				setSerialNumber("");
				bytes = param1.getBytes();
				System.arraycopy(bytes, 0, pswd, 0, bytes.length);
				ret = keyWrapper.unbinding(bindid, pswd);
				break;
			case 4:
				ret = keyWrapper.match(bindid);
				break;
			case 5:
				bytes = param2.getBytes();
				System.arraycopy(bytes, 0, confir, 0, bytes.length);
				ret = keyWrapper.forcedUpdate(bindid, getName(), confir);
				break;
			}
		} else {
			Logger.w("ASKey", "bytes is null binding failed");
		}
		return ret;
	}

	@Override
	public byte[] challenge(byte[] input) {

		return null;
	}

	@Override
	public boolean startCommand() {

		return true;
	}

	@Override
	public boolean stopCommand() {

		return true;
	}

	@Override
	public byte[] messageEncrypt(byte[] msg) {
		byte[] plain = msg;
		byte[] cipher;
		// Each message gets its own connection, which is opened and released around the single
		// wrapper call.
		int connID = keyWrapper.connectDev();
		cipher = keyWrapper.EncryptData(connID, plain);
		keyWrapper.disconnectDev(connID);
		return cipher;
	}

	@Override
	public byte[] messageDecrypt(byte[] cipher) {
		byte[] plain;
		int connID = keyWrapper.connectDev();
		plain = keyWrapper.DecryptData(connID, cipher);
		keyWrapper.disconnectDev(connID);
		return plain;
	}

	/**
	 * Every call returns the same instance and registers it again under the same fixed path key.
	 */
	public static ASKey addDefaultASKey(AKeyManager keyManager) {

		if (instance == null)
			instance = new ASKey();
		keyManager.addAKey("askey_dafault_path", instance);

		return instance;
	}

}
