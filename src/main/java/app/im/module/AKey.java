/*
 * Describes a key device as a Parcelable record of path, type, model, status, serial, version and
 * capacity strings, together with device operations that subclasses override. The base operations
 * return false, null or 0. The static helpers split a name of the form type_serial, which getName
 * builds. The conversion routines look at a source and a destination type and decide whether bytes
 * or files go through EmptyStrings.revertByteArray. Conversion happens only when one side is
 * "akey.usb" and the other is not. The working flag is not written to a parcel, so an unparceled
 * copy always has it set to true.
 */
package app.im.module;

import util.EmptyStrings;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AKey implements Parcelable {
	/**
	 * Rebuilds instances through the Parcel constructor, which reads fields in the same order that
	 * writeToParcel writes them.
	 */
	public static final Creator<AKey> CREATOR = new Creator<AKey>() {
		@Override
		public AKey createFromParcel(Parcel source) {
			return new AKey(source);
		}

		@Override
		public AKey[] newArray(int size) {
			return new AKey[size];
		}
	};
	/**
	 * Starts true and is never parceled, so a copy read back from a Parcel reports true whatever
	 * the sender held.
	 */
	protected boolean working = true;

	protected String path;
	protected String type;
	protected String model;
	protected String status;

	protected String dbCapacity;
	protected String dbUsage;
	protected String serialNumber;
	protected String hwVersion;
	protected String swVersion;

	public AKey() {
		super();
	}

	/**
	 * The read order must match writeToParcel field for field; if one is reordered without the
	 * other, the values land in the wrong fields, for example serialNumber would receive
	 * hwVersion.
	 */
	protected AKey(Parcel in) {
		super();
		path = in.readString();
		type = in.readString();
		model = in.readString();
		status = in.readString();
		serialNumber = in.readString();
		hwVersion = in.readString();
		swVersion = in.readString();
		dbCapacity = in.readString();
		dbUsage = in.readString();
	}


	/**
	 * Returns the text before the first underscore, or null when there is none; for example,
	 * "akey.sw_S12" gives "akey.sw" and "_S12" gives "". The name must be non-null.
	 */
	public static String getTypeByName(String name) {

		if (name.contains("_")) {
			String[] splits = name.split("_");
			return splits[0];
		}

		return null;
	}

	/**
	 * Returns the second piece only when the split gives exactly two. "akey.sw_S12" gives "S12",
	 * while "a_b_c" gives "". "a_" also gives "", because split drops trailing empty pieces and
	 * leaves only ["a"].
	 */
	public static String getSNByName(String name) {

		if (name.contains("_")) {
			String[] splits = name.split("_");
			if (splits.length == 2) {
				return splits[1];
			}
		}

		return "";
	}

	/**
	 * Builds the name that getTypeByName and getSNByName take apart; a null serial is concatenated
	 * as "null", and a serial containing "_" cannot be recovered by getSNByName.
	 */
	public String getName() {
		return type + "_" + serialNumber;
	}

	public boolean isWorking() {
		return working;
	}

	public void setWorking(boolean working) {
		this.working = working;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * @param status
	 * @return true if status changed, or false
	 */
	public boolean setStatus(String status) {
		// The current status must be non-null because equals is called on it. A null argument
		// counts as a change.
		boolean changed = !this.status.equals(status);
		this.status = status;
		return changed;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getHwVersion() {
		return hwVersion;
	}

	public void setHwVersion(String hwVersion) {
		this.hwVersion = hwVersion;
	}

	public String getSwVersion() {
		return swVersion;
	}

	public void setSwVersion(String swVersion) {
		this.swVersion = swVersion;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getDbCapacity() {
		return dbCapacity;
	}

	public void setDbCapacity(String dbCapacity) {
		this.dbCapacity = dbCapacity;
	}

	public String getDbUsage() {
		return dbUsage;
	}

	public void setDbUsage(String dbUsage) {
		this.dbUsage = dbUsage;
	}

	@Override
	public String toString() {
		return "AKey: path = " + path + ", type = " + type + ", model = "
				+ model + ", status = " + status + ", serialNumber = "
				+ serialNumber + ", hwVersion = " + hwVersion
				+ ", swVersion = " + swVersion + ", dbCapacity = "
				+ dbCapacity + ", dbUsage = " + dbUsage;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must stay in step with the Parcel constructor; working is left out on purpose, so it is
		// not restored.
		dest.writeString(path);
		dest.writeString(type);
		dest.writeString(model);
		dest.writeString(status);
		dest.writeString(serialNumber);
		dest.writeString(hwVersion);
		dest.writeString(swVersion);
		dest.writeString(dbCapacity);
		dest.writeString(dbUsage);
	}

	/**
	 * These device operations, down to storeIdKey and the encrypt/decrypt methods, are base
	 * defaults that report failure or absence; ASKey overrides the ones it supports.
	 */
	public boolean startCommand() {
		return false;
	}

	public boolean stopCommand() {
		return false;
	}

	public int getDataMtuSize() {
		return 0;
	}

	public int getDataBlkSize() {
		return 0;
	}

	public byte[] getDeviceSN() {
		return null;
	}

	public int getCipherBlkSize() {
		// transformFile uses this value for both buffer size and block counting, so a subclass
		// that overrides it changes the chunking there too.
		return 16;
	}

	// 0: binding, 1: activate, 2: updateBinding, 3:unbinding, 4: match, 5:
	// forcedUpdate
	public boolean binding(int option, String info, String param1, String param2) throws ConnectionDisconnectedException {
		return false;
	}

	public byte[] challenge(byte[] data) {
		return null;
	}

	public boolean setId(byte[] id) {
		return false;
	}

	public boolean setPublicKey(byte[] publicKey) {
		return false;
	}

	public boolean setPrivateKey(byte[] privateKey) {
		return false;
	}

	public byte[] generateIdKey(String ukeyType) {
		return null;
	}

	public boolean storeIdKey(String ukeyType, byte[] idKey) {
		return false;
	}

	public byte[] messageEncrypt(byte[] msg) {
		return null;
	}

	public byte[] messageDecrypt(byte[] cipher) {
		return null;
	}

	public boolean fileEncrypt(String src, String tgt) {
		return false;
	}

	public boolean fileDecrypt(String src, String tgt) {
		return false;
	}

	public byte[] convertDataFormatBeforeDecryption(String srcType,
			String dstType, byte[] data) {
		// Passes data through revertByteArray exactly when one type is "akey.usb" and the other is
		// sw, tf or bt. Same-type pairs, pairs among sw, tf and bt, and unknown types return data
		// unchanged. For example, usb→tf is converted and tf→bt is not. srcType must be non-null,
		// and dstType must be non-null once srcType matches a listed type.
		if ((srcType.equals("akey.sw") && dstType.equals("akey.sw"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.sw") && dstType.equals("akey.tf"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.sw") && dstType.equals("akey.bt"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.sw") && dstType.equals("akey.usb"))) {
			data = EmptyStrings.revertByteArray(data);
		} else if ((srcType.equals("akey.usb") && dstType.equals("akey.usb"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.usb") && dstType.equals("akey.sw"))) {
			data = EmptyStrings.revertByteArray(data);
		} else if ((srcType.equals("akey.usb") && dstType.equals("akey.tf"))) {
			data = EmptyStrings.revertByteArray(data);
		} else if ((srcType.equals("akey.usb") && dstType.equals("akey.bt"))) {
			data = EmptyStrings.revertByteArray(data);
		} else if ((srcType.equals("akey.tf") && dstType.equals("akey.usb"))) {
			data = EmptyStrings.revertByteArray(data);
		} else if ((srcType.equals("akey.tf") && dstType.equals("akey.sw"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.tf") && dstType.equals("akey.tf"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.tf") && dstType.equals("akey.bt"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.bt") && dstType.equals("akey.usb"))) {
			data = EmptyStrings.revertByteArray(data);
		} else if ((srcType.equals("akey.bt") && dstType.equals("akey.sw"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.bt") && dstType.equals("akey.tf"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.bt") && dstType.equals("akey.bt"))) {
			// Do Nothing!
		}
		return data;
	}

	public byte[] convertDataFormatAfterDecryption(String srcType, String dstType, byte[] data) {
		// Uses the same table as the before-decryption variant: only mixed usb/non-usb pairs go
		// through revertByteArray. The branches are listed in a different order, but the outcomes
		// are identical.
		if ((srcType.equals("akey.sw") && dstType.equals("akey.sw"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.sw") && dstType.equals("akey.tf"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.sw") && dstType.equals("akey.bt"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.sw") && dstType.equals("akey.usb"))) {
			data = EmptyStrings.revertByteArray(data);
		} else if ((srcType.equals("akey.usb") && dstType.equals("akey.usb"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.usb") && dstType.equals("akey.tf"))) {
			data = EmptyStrings.revertByteArray(data);
		} else if ((srcType.equals("akey.usb") && dstType.equals("akey.bt"))) {
			data = EmptyStrings.revertByteArray(data);
		} else if ((srcType.equals("akey.usb") && dstType.equals("akey.sw"))) {
			data = EmptyStrings.revertByteArray(data);
		} else if ((srcType.equals("akey.tf") && dstType.equals("akey.usb"))) {
			data = EmptyStrings.revertByteArray(data);
		} else if ((srcType.equals("akey.tf") && dstType.equals("akey.tf"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.tf") && dstType.equals("akey.bt"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.tf") && dstType.equals("akey.sw"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.bt") && dstType.equals("akey.usb"))) {
			data = EmptyStrings.revertByteArray(data);
		} else if ((srcType.equals("akey.bt") && dstType.equals("akey.tf"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.bt") && dstType.equals("akey.bt"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.bt") && dstType.equals("akey.sw"))) {
			// Do Nothing!
		}
		return data;
	}

	/**
	 * Recreates tgt, then copies src into it one cipher block at a time through revertByteArray.
	 * Returns false if tgt cannot be created, either file cannot be opened, copying fails, or
	 * closing fails.
	 */
	private boolean transformFile(String src, String tgt, long fileSize) {
		File inFile = new File(src);
		File outFile = new File(tgt);
		try {
			// The target is deleted before createNewFile so that the copy starts from an empty
			// file rather than overwriting the front of an old, longer one.
			if (outFile.exists()) {
				outFile.delete();
			}
			outFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		FileInputStream in;
		FileOutputStream out;
		try {

			in = new FileInputStream(inFile);
			out = new FileOutputStream(outFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		byte[] buf = new byte[getCipherBlkSize()];
		byte[] outBuf = new byte[getCipherBlkSize()];
		byte[] outTmp = null;
		int index = 0;
		long blkCount;

		// leftBytes is how far the expected size overruns the last whole block. With fileSize 37
		// and block size 16 it is 5; with fileSize 0, as the before-decryption caller passes, it
		// is 0 and every block is written whole.
		long leftBytes = fileSize % getCipherBlkSize();
		// blkSize is the input length in blocks, rounded up; a 48-byte input gives 3 and a 40-byte
		// input also gives 3.
		long blkSize = inFile.length() / getCipherBlkSize();
		if (inFile.length() % getCipherBlkSize() > 0)
			blkSize++;

		try {
			int len;
			while ((len = in.read(buf)) != -1) {

				// Reads before the last block, or all reads when leftBytes is 0, are converted as
				// whole blocks. The last block reaches the tail branch and is trimmed to leftBytes.
				if (index < blkSize - 1 || leftBytes == 0)
					outTmp = EmptyStrings.revertByteArray(buf);
				else {
					blkCount = leftBytes;
					if (blkCount > 0) {
						// A tail read at least leftBytes long is converted straight from buf. A
						// shorter read is copied into outBuf first, whose remaining bytes are zero
						// the first time it is used.
						if (len >= blkCount) {
							outTmp = EmptyStrings.revertByteArray(buf);
						} else {
							System.arraycopy(buf, 0, outBuf, 0, len);
							outTmp = EmptyStrings.revertByteArray(outBuf);
						}
					} else {
						System.arraycopy(buf, 0, outBuf, 0, len);
						outTmp = EmptyStrings.revertByteArray(outBuf);
					}
				}
				// index now counts blocks already converted, so index equals blkSize on the last
				// block. Example: fileSize 37 and a 48-byte input write 16, 16, then 5 bytes,
				// which gives 37.
				index++;

				// write output
				out.write(outTmp, 0, (index == blkSize && leftBytes > 0) ? (int) leftBytes : outTmp.length);

			}

		} catch (IOException e) {
			// A read or write error is logged and the method returns false.
			e.printStackTrace();
			return false;
		} finally {
			// Runs after the loop and after a caught error; a failure while closing makes the
			// method return false even though every block was written.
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

	public boolean convertFileFormatBeforeDecryption(String srcType,
			String dstType, String src, String tgt) {
		// ret stays false for pairs that need no conversion, and tgt is not written for them, so
		// callers cannot tell "nothing to do" from a failed copy by the result alone.
		boolean ret = false;

		if ((srcType.equals("akey.sw") && dstType.equals("akey.sw"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.sw") && dstType.equals("akey.tf"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.sw") && dstType.equals("akey.bt"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.sw") && dstType.equals("akey.usb"))) {
			// Passes fileSize 0, so transformFile writes every block in full and the output is
			// always whole 16-byte blocks.
			ret = transformFile(src, tgt, 0);
		} else if ((srcType.equals("akey.usb") && dstType.equals("akey.usb"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.usb") && dstType.equals("akey.sw"))) {
			ret = transformFile(src, tgt, 0);
		} else if ((srcType.equals("akey.usb") && dstType.equals("akey.tf"))) {
			ret = transformFile(src, tgt, 0);
		} else if ((srcType.equals("akey.usb") && dstType.equals("akey.bt"))) {
			ret = transformFile(src, tgt, 0);
		} else if ((srcType.equals("akey.tf") && dstType.equals("akey.usb"))) {
			ret = transformFile(src, tgt, 0);
		} else if ((srcType.equals("akey.tf") && dstType.equals("akey.sw"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.tf") && dstType.equals("akey.tf"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.tf") && dstType.equals("akey.bt"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.bt") && dstType.equals("akey.usb"))) {
			ret = transformFile(src, tgt, 0);
		} else if ((srcType.equals("akey.bt") && dstType.equals("akey.sw"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.bt") && dstType.equals("akey.tf"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.bt") && dstType.equals("akey.bt"))) {
			// Do Nothing!
		}
		return ret;
	}

	public boolean convertFileFormatAfterDecryption(String srcType,
			String dstType, String src, String tgt, long fileSize) {
		// As in the before-decryption variant, false also means no conversion was needed; here the
		// real size is passed so that the last block is cut back to fileSize % 16 bytes.
		boolean ret = false;

		if ((srcType.equals("akey.sw") && dstType.equals("akey.sw"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.sw") && dstType.equals("akey.tf"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.sw") && dstType.equals("akey.bt"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.sw") && dstType.equals("akey.usb"))) {
			ret = transformFile(src, tgt, fileSize);
		} else if ((srcType.equals("akey.usb") && dstType.equals("akey.usb"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.usb") && dstType.equals("akey.tf"))) {
			ret = transformFile(src, tgt, fileSize);
		} else if ((srcType.equals("akey.usb") && dstType.equals("akey.bt"))) {
			ret = transformFile(src, tgt, fileSize);
		} else if ((srcType.equals("akey.usb") && dstType.equals("akey.sw"))) {
			ret = transformFile(src, tgt, fileSize);
		} else if ((srcType.equals("akey.tf") && dstType.equals("akey.usb"))) {
			ret = transformFile(src, tgt, fileSize);
		} else if ((srcType.equals("akey.tf") && dstType.equals("akey.tf"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.tf") && dstType.equals("akey.bt"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.tf") && dstType.equals("akey.sw"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.bt") && dstType.equals("akey.usb"))) {
			ret = transformFile(src, tgt, fileSize);
		} else if ((srcType.equals("akey.bt") && dstType.equals("akey.tf"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.bt") && dstType.equals("akey.bt"))) {
			// Do Nothing!
		} else if ((srcType.equals("akey.bt") && dstType.equals("akey.sw"))) {
			// Do Nothing!
		}
		return ret;
	}

	public byte[] convertKeyFormat(byte[] data) {
		// Returns data unchanged for bt, tf and sw, passes it through revertByteArray for usb, and
		// returns null for any other type; type must be non-null.
		byte[] ret = null;
		if (type.equals("akey.bt")) {
			ret = data;
		} else if (type.equals("akey.tf")) {
			ret = data;
		} else if (type.equals("akey.sw")) {
			ret = data;
		} else if (type.equals("akey.usb")) {
			ret = EmptyStrings.revertByteArray(data);
		}
		return ret;
	}

	/**
	 * Calls equals on the constant, so a null type returns false instead of throwing; the two
	 * helpers after it work the same way.
	 */
	public static boolean isTypeForABKey(String type) {
		return "akey.bt".equals(type);
	}

	public static boolean isTypeForASKey(String type) {
		return "akey.sw".equals(type);
	}

	public static boolean isTypeForATKey(String type) {
		return "akey.tf".equals(type);
	}
}
