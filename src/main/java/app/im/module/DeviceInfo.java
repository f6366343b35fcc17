/*
 * A holder for a device's identity strings, a capacity string and an in-place flag, plus a short
 * rolling window of battery readings. addBatteryLevel keeps at most the three latest readings, and
 * getBatteryLevel reports their integer average, or -1 when none are stored. Only the battery
 * methods are synchronized, sharing the instance lock; the string and flag accessors are plain.
 * toString joins every value into one Chinese-labelled line, calling getBatteryLevel for the
 * charge.
 */
package app.im.module;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfo {

	/**
	 * Strings default to empty rather than null, so toString prints blanks for fields never set.
	 */
	private String manufacturerName = "";
	private String modelNumber = "";
	private String serialNumber = "";
	private String hardwareRevision = "";
	private String firmwareRevision = "";
	private String softwareRevision = "";
	private String systemId = "";
	/**
	 * Holds at most three readings in arrival order; index 0 is the oldest.
	 */
	private List<Short> batteryLevels = new ArrayList<Short>();
	private String capacity = "";
	private boolean inPlace = false;

	public String getManufacturerName() {
		return manufacturerName;
	}

	public void setManufacturerName(String manufacturerName) {
		this.manufacturerName = manufacturerName;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getHardwareRevision() {
		return hardwareRevision;
	}

	public void setHardwareRevision(String hardwareRevision) {
		this.hardwareRevision = hardwareRevision;
	}

	public String getFirmwareRevision() {
		return firmwareRevision;
	}

	public void setFirmwareRevision(String firmwareRevision) {
		this.firmwareRevision = firmwareRevision;
	}

	public String getSoftwareRevision() {
		return softwareRevision;
	}

	public void setSoftwareRevision(String softwareRevision) {
		this.softwareRevision = softwareRevision;
	}

	/**
	 * Averages by integer division over the stored readings: 80, 90 and 100 sum to 270 and give
	 * 90, while 80 and 81 give 80.
	 */
	public synchronized short getBatteryLevel() {
		int count = getBatteryLevelCount();
		if (count == 0) {
			return -1;
		}

		short level = 0;
		for (int i = 0; i < count; ++i) {
			level += batteryLevels.get(i);
		}

		return (short) (level / count);
	}

	public synchronized int getBatteryLevelCount() {
		return batteryLevels.size();
	}

	public synchronized void addBatteryLevel(short batteryLevel) {
		// Once three readings are stored, the oldest is dropped before the new one is appended, so
		// the window slides one reading at a time.
		if (batteryLevels.size() == 3) {
			batteryLevels.remove(0);
		}

		batteryLevels.add(batteryLevel);
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public synchronized void clearBatteryLevel()
	{
		// After clearing, getBatteryLevel returns -1 until a new reading is added.
		batteryLevels.clear();
	}
	
	public String getCapacity() {
		return capacity;
	}

	public void setCapacity(String capacity) {
		this.capacity = capacity;
	}

	/**
	 * isReign and setReign read and write inPlace, which toString reports as in place or not in
	 * place.
	 */
	public boolean isReign() {
		return inPlace;
	}

	public void setReign(boolean isInPlace) {
		this.inPlace = isInPlace;
	}

	@Override
	public String toString() {

		String strReturn = " 电量 :" + getBatteryLevel() + " 固件版本:"
				+ getFirmwareRevision() + " 硬件版本:" + getHardwareRevision()
				+ " 厂商:" + getManufacturerName() + " 型号:" + getModelNumber()
				+ " 序列号:" + getSerialNumber() + " 软件版本:"
				+ getSoftwareRevision() + " 设备名:" + getSystemId();

		strReturn += " 是否在位: " + (inPlace ? "在位" : "不在位");

		return strReturn;
	}

}
