/*
 * Drives one Bluetooth LE key device through the shared BleProtocolStack singleton. Each command
 * builds an L2Payload that starts with the access-token key package, then adds one or more command
 * key packages. It wraps the payload in an L2Package of the matching category, sends it, and
 * blocks on waitSendSuccess with the key that sendL2Package returned. Query commands then fetch
 * the reply with obtainedResults and read its key packages by id into the cached config or
 * bleDeviceInfo fields, which the getters only read. Listeners are not kept here but forwarded to
 * the stack, so every instance shares them. firmwareUpdate chains several firmware-update packages
 * in a fixed order and sends one half of the firmware file in blocks.
 */
package app.im.module;

import app.im.AppContext;
import ak.im.abkey.HashUtils;
import app.utils.ByteUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.im.blue.activity.ABKeyKeyInputActivity;
import ak.im.blue.intface.DisconnectedListener;
import ak.im.blue.intface.ExceptionListener;
import ak.im.blue.intface.KeyListener;
import ak.im.blue.intface.OnBluetoothClosedListener;
import ak.im.blue.intface.OnReceiveLogListener;
import ak.im.blue.packet.KeyPackage;
import ak.im.blue.packet.L2Header;
import ak.im.blue.packet.L2Package;
import ak.im.blue.packet.L2Payload;
import app.im.sdk.manager.BleProtocolStack;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses only supply getMacAddress. Connection state, listeners and the access token all live
 * in the BleProtocolStack singleton, so two instances share one link.
 */
public abstract class BaseABKey extends AKey {

    //ABKeyConfig
    protected ABKeyConfig config;
    //Device Info and DeviceState
    protected DeviceInfo bleDeviceInfo;
    /**
     * One listener per instance. startLogCollect registers it with the stack as the log receiver,
     * and getDefaultABKeyListener hands it out for key, disconnect and exception events.
     */
    private final ABKeyListener defaultListener = new ABKeyListener();
    //通过访问测试
    private boolean accessTestSucceed = false;

    /**
     * Leaves config and bleDeviceInfo null, so the getters return their fallback values until
     * getConfigParameter or lookInfoAndState succeeds.
     */
    protected BaseABKey() {
    }

    /**
     * 设定设备名称
     */
    public boolean setDivceName(String name) throws Exception {
        byte[] buffer;
        // getBytes uses the platform default charset, which is UTF-8 on Android, so the 8-byte
        // limit counts bytes, not characters. Eight ASCII letters pass, but three characters that
        // need three UTF-8 bytes each give 9 and are rejected.
        buffer = name.getBytes();
        if (buffer == null || buffer.length > 8 || buffer.length == 0) {
            Logger.e(TAG, "setDivceName  the name is error!");
            throw new Exception("name error");
        }
        L2Payload l2Payload = new L2Payload();
        // Every command payload must begin with the token package. A null token aborts before
        // anything is sent, and the command package is added only after the token.
        KeyPackage KeyPackage = getAccessTokenKeyPackage();
        if (KeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(KeyPackage);
        l2Payload.addKeyPackage(KeyPackage.createDeviceNameConfigKeyPackage(buffer));
        L2Package l2pg = L2Package.createParameterConfigL2Package(l2Payload.toByteArray());
        // sendL2Package returns a key for this transfer, and waitSendSuccess blocks until the
        // device acknowledges that key. Here a ConnectionDisconnectedException reaches the caller
        // instead of becoming false.
        byte[] getKey = BleProtocolStack.getInstance().sendL2Package(l2pg);
        return BleProtocolStack.getInstance().waitSendSuccess(getKey);
    }

    /**
     * 获取设备名称
     */
    public String getDeviceName() {
        String deviceName;
        // Returns the name cached by the last successful getConfigParameter, not a live value.
        // Before that it returns an empty string.
        if (isConfigNull()) {
            deviceName = "";
            Logger.e(TAG, "getDeviceName in config is null!");
        } else {
            deviceName = config.getDeviceName();
        }
        return deviceName;
    }

    /**
     * 设定按键音开关
     */
    public boolean setKeySoundSwitch(boolean keySoundSwitch) throws NotAccessException {
        boolean result = false;
        L2Payload l2Payload = new L2Payload();
        KeyPackage KeyPackage = getAccessTokenKeyPackage();
        if (KeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(KeyPackage);
        // The switch travels as one byte, 0x01 for on and 0x00 for off, the same values that
        // parseConfigParameter reads back.
        l2Payload.addKeyPackage(KeyPackage.createKeySoundSwitchKeyPackage(new byte[]{(byte) (keySoundSwitch ? 0x01 : 0x00)}));
        L2Package l2pg = L2Package.createParameterConfigL2Package(l2Payload.toByteArray());
        byte[] getKey = BleProtocolStack.getInstance().sendL2Package(l2pg);
        // A dropped connection is logged and reported as false here, while setDivceName passes the
        // same exception on.
        try {
            result = BleProtocolStack.getInstance().waitSendSuccess(getKey);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 判断按键音是否开启
     **/
    public boolean isKeySoundEnable() {
        boolean result;
        // Reads the cached config. It returns false both when the sound is off and when no config
        // has been fetched yet.
        if (isConfigNull()) {
            result = false;
            Logger.e(TAG, "getLowBatteryWarningLimit in config is null!");
        } else {
            result = config.isKeySoundSwitch();
        }
        return result;
    }

    /**
     * 设置低电量报警限制值
     */
    public boolean setLowBatteryWarningLimit(int value) throws Exception {
        // The range is inclusive: 0 and 100 are accepted, while -1 or 101 throw. An accepted value
        // fits in one unsigned byte.
        if (100 < value || value < 0) {
            Logger.e(TAG, "setLowBatteryWarningLimit the limit is error!");
            throw new Exception("limit error!");
        }
        L2Payload l2Payload = new L2Payload();
        KeyPackage KeyPackage = getAccessTokenKeyPackage();
        if (KeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(KeyPackage);
        l2Payload.addKeyPackage(KeyPackage.createLowBatteryWarningLimitKeyPackage(new byte[]{(byte) (value & 0xff)}));
        L2Package l2pg = L2Package.createParameterConfigL2Package(l2Payload.toByteArray());
        byte[] getKey = BleProtocolStack.getInstance().sendL2Package(l2pg);
        return BleProtocolStack.getInstance().waitSendSuccess(getKey);
    }

    /**
     * 获取低电量报警限制值
     **/
    public int getLowBatteryWarningLimit() {
        int result;
        if (isConfigNull()) {
            // -1 marks that no config has been fetched, since a fetched limit is an unsigned byte
            // in 0..255.
            result = -1;
            Logger.e(TAG, "getLowBatteryWarningLimit in config is null!");
        } else {
            result = config.getLowBatteryWarningLimit();
        }
        return result;
    }

    /**
     * 获取配置参数
     */
    public boolean getConfigParameter() throws NotAccessException {
        boolean result = false;
        L2Payload l2Payload = new L2Payload();
        KeyPackage KeyPackage = getAccessTokenKeyPackage();
        if (KeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(KeyPackage);
        // The lookup package asks the device to report its settings. The reply is fetched with the
        // same key that sendL2Package returned.
        l2Payload.addKeyPackage(KeyPackage.createLookupConfigKeyPackage());
        L2Package l2pg = L2Package.createParameterConfigL2Package(l2Payload.toByteArray());
        byte[] sendKey = BleProtocolStack.getInstance().sendL2Package(l2pg);
        try {
            // The reply is read only after an acknowledgement. Without one, the cached config is
            // left unchanged and false is returned.
            if (BleProtocolStack.getInstance().waitSendSuccess(sendKey)) {
                L2Package aPackage = BleProtocolStack.getInstance().obtainedResults(sendKey);
                result = parseConfigParameter(aPackage);
            } else {
                Logger.d(TAG, "getConfigParameter not ack");
            }
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }
        return result;
    }

    private boolean parseConfigParameter(L2Package l2package) {
        boolean result = false;
        // A missing reply, or one whose header is not a parameter-config header, is rejected and
        // leaves config untouched.
        if (l2package == null || !L2Header.isParameterConfigL2Header(l2package.getHeader())) {
            Logger.e(TAG, "parseConfigParameter L2Header is error! ");
        } else {
            // The new config is built apart and assigned to the field only when key packages 32,
            // 33 and 34 are all present. If any is missing, the method returns false and the
            // previous config stays.
            ABKeyConfig abKeyConfig = new ABKeyConfig();
            L2Payload l2Payload = L2Payload.parseL2Payload(l2package.getPayload());
            KeyPackage deviceNameKeyPackage = l2Payload.getKeyPackage((byte) 32);
            if (deviceNameKeyPackage != null) {
                abKeyConfig.setDeviceName(new String(deviceNameKeyPackage.getKeyValue()));
                KeyPackage lowBatteryWarningLimitKeyPackage = l2Payload.getKeyPackage((byte) 33);
                if (lowBatteryWarningLimitKeyPackage != null) {
                    // The limit byte is masked with 0xff, so a raw byte 0xC8 reads as 200 rather
                    // than -56.
                    abKeyConfig.setLowBatteryWarningLimit(lowBatteryWarningLimitKeyPackage.getKeyValue()[0] & 0xff);
                    KeyPackage keySoundSwitchKeyPackage = l2Payload.getKeyPackage((byte) 34);
                    if (keySoundSwitchKeyPackage != null) {
                        // A switch byte of 1 gives true, while 0 or any other value leaves it
                        // false. The variable result first carries that flag, then is set to true
                        // to report a complete parse.
                        if (1 == keySoundSwitchKeyPackage.getKeyValue()[0]) {
                            result = true;
                        } else if (keySoundSwitchKeyPackage.getKeyValue()[0] == 0) {
                            result = false;
                        }
                        abKeyConfig.setKeySoundSwitch(result);
                        this.config = abKeyConfig;
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 输入控制停止
     */
    public boolean StopControl() throws NotAccessException {
        boolean result = false;
        L2Payload l2Payload = new L2Payload();
        KeyPackage KeyPackage = getAccessTokenKeyPackage();
        if (KeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(KeyPackage);
        l2Payload.addKeyPackage(KeyPackage.createStopControlKeyPackage());
        // Stop goes out as a control package, the same category as the light and buzzer commands.
        L2Package l2pg = L2Package.createControlL2Package(l2Payload.toByteArray());
        byte[] getKey = BleProtocolStack.getInstance().sendL2Package(l2pg);

        try {
            result = BleProtocolStack.getInstance().waitSendSuccess(getKey);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 设置指定颜色灯的显示模式、方式、频率和路数
     */
    public boolean setLightDisplayModeAndWayAndFrequency(String color, int displayMode, int way, int frequency, int channels) throws Exception {
        boolean result = false;
        L2Payload l2Payload = new L2Payload();
        KeyPackage KeyPackage = getAccessTokenKeyPackage();
        if (KeyPackage == null) {
            throw new NotAccessException();
        }

        l2Payload.addKeyPackage(KeyPackage);

        // Byte 0 holds the display mode in its high nibble and the way in its low nibble; byte 1
        // is the frequency and byte 2 the channel count. Mode 2, way 3, frequency 1 and one
        // channel give {0x23, 0x01, 0x01}. Only the low four bits of mode and way are kept, so
        // mode 0x12 packs like mode 2.
        byte[] stateBuffer = new byte[3];
        KeyPackage it;
        //模式
        stateBuffer[0] |= (displayMode & 0x0f) << 4;
        //方式
        stateBuffer[0] |= way & 0x0f;
        //频率
        stateBuffer[1] |= frequency & 0xff;
        //路数
        stateBuffer[2] |= channels & 0xff;
        // The color string picks which light's key package carries the state. Any other string,
        // null included, throws before anything is sent.
        if ("light_blue".equals(color)) {
            it = KeyPackage.createBlueLightDisplayModeKeyPackage(stateBuffer);
        } else if ("light_red".equals(color)) {
            it = KeyPackage.createRedLightDisplayModeKeyPackage(stateBuffer);
        } else if ("light_green".equals(color)) {
            it = KeyPackage.createGreenLightDisplayModeKeyPackage(stateBuffer);
        } else {
            Logger.e(TAG, "setLightDisplayModeAndWayAndFrequency   the light parameter  error！");
            throw new Exception("light error！");
        }

        l2Payload.addKeyPackage(it);
        L2Package l2pg = L2Package.createControlL2Package(l2Payload.toByteArray());
        byte[] getKey = BleProtocolStack.getInstance().sendL2Package(l2pg);
        // A disconnect during the wait propagates to the caller here.
        result = BleProtocolStack.getInstance().waitSendSuccess(getKey);
        return result;
    }

    /**
     * 设置蜂鸣器的发声模式、短间隔方式、频率和路数
     */
    public boolean setVoiceModeAndShortSoundWayAndFrequency(int mode, int way, int frequency, int channels) throws NotAccessException {
        boolean result = false;
        L2Payload l2Payload = new L2Payload();
        KeyPackage KeyPackage = getAccessTokenKeyPackage();
        if (KeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(KeyPackage);

        // Packed like the light state: mode in the high nibble and short-sound way in the low
        // nibble of byte 0, frequency in byte 1, channels in byte 2. Mode 1 with way 2 gives byte
        // 0 = 0x12.
        byte[] flagBuffer = new byte[3];
        //模式
        flagBuffer[0] |= (mode & 0x0f) << 4;
        //短间隔方式
        flagBuffer[0] |= way & 0x0f;
        //频率
        flagBuffer[1] |= frequency & 0xff;
        //路数
        flagBuffer[2] |= channels & 0xff;
        l2Payload.addKeyPackage(KeyPackage.createBuzzerWorkModeKeyPackage(flagBuffer));
        L2Package l2pg = L2Package.createControlL2Package(l2Payload.toByteArray());
        byte[] getKey = BleProtocolStack.getInstance().sendL2Package(l2pg);
        try {
            result = BleProtocolStack.getInstance().waitSendSuccess(getKey);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 开始收集日志，成功发送后设置默认日志监听
     */
    public boolean startLogCollect(int mode, int output, int logLevel, int cycletime) throws NotAccessException {
        boolean result = false;
        L2Payload l2Payload = new L2Payload();
        KeyPackage KeyPackage = getAccessTokenKeyPackage();
        if (KeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(KeyPackage);
        // Byte 0 holds mode in bit 7, output in bit 6 and the level in the low four bits, leaving
        // bits 4 and 5 zero. Byte 1 is the cycle time. Mode 1, output 0, level 3 and cycle time 10
        // give {0x83, 0x0A}.
        byte[] flagBuffer = new byte[2];
        //最高位
        flagBuffer[0] |= (mode & 0x01) << 7;
        //输出方式
        flagBuffer[0] |= (output & 0x01) << 6;
        //输出等级
        flagBuffer[0] |= logLevel & 0x0f;
        //输出间隔cycletime
        flagBuffer[1] |= cycletime & 0xff;
        l2Payload.addKeyPackage(KeyPackage.createStartLogCollectKeyPackage(flagBuffer));
        // Log start and stop travel in a maintenance-or-test package.
        L2Package l2pg = L2Package.createMaintenanceOrTestL2Package(l2Payload.toByteArray());
        byte[] getKey = BleProtocolStack.getInstance().sendL2Package(l2pg);
        try {
            result = BleProtocolStack.getInstance().waitSendSuccess(getKey);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
            return false;
        }
        // A disconnect returns early without touching the listener. A missing acknowledgement is
        // only logged, and the default listener is still registered below.
        if (!result) {
            Logger.d(TAG, "getConfigParameter not ack");
        }
        //设置日志接收监听
        setOnReceiveLogListener(getDefaultABKeyListener());
        return result;
    }

    /**
     * 停止收集日志
     */
    public boolean stopLogCollect() throws NotAccessException {
        boolean result;
        L2Payload l2Payload = new L2Payload();
        KeyPackage KeyPackage = getAccessTokenKeyPackage();
        if (KeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(KeyPackage);
        l2Payload.addKeyPackage(KeyPackage.createStopLogCollectKeyPackage());
        L2Package l2pg = L2Package.createMaintenanceOrTestL2Package(l2Payload.toByteArray());
        byte[] getKey = BleProtocolStack.getInstance().sendL2Package(l2pg);
        try {
            result = BleProtocolStack.getInstance().waitSendSuccess(getKey);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
            return false;
        }
        //移除日志接收监听
        setOnReceiveLogListener(null);
        return result;
    }

    /**
     * 访问口令
     */
    public byte[] getAccessPassword() {
        // Returns whatever password the stack holds; this class keeps no copy.
        return BleProtocolStack.getInstance().getAccessPassword();
    }


    /**
     * 获取访问令牌包
     */
    private KeyPackage getAccessTokenKeyPackage() throws NotAccessException {
        // Each command calls this once per send, so the token comes from the stack's state at that
        // moment.
        return BleProtocolStack.getInstance().createAccessTokenKeyPackage();
    }

    /**
     * 透传
     *
     * @param data          命令帧
     * @param mCJPassageWay 通道
     * @return ：获取消息返回的数据
     */
    public ResponseFrame sendPassthroughCommand(byte[] data, byte mCJPassageWay) throws NotAccessException, ConnectionDisconnectedException {
        L2Payload l2Payload = new L2Payload();
        KeyPackage it = getAccessTokenKeyPackage();
        l2Payload.addKeyPackage(it);
        // The channel byte goes in front of the command frame, so data {0xA0, 0xB1} on channel 3
        // becomes {0x03, 0xA0, 0xB1}. data must not be null.
        byte[] buffer = new byte[data.length + 1];
        buffer[0] = mCJPassageWay;
        System.arraycopy(data, 0, buffer, 1, data.length);
        l2Payload.addKeyPackage(KeyPackage.createPassthroughCommandFrameKeyPackage(buffer));
        L2Package l2Package = L2Package.createPassthroughL2Package(l2Payload.toByteArray());
        byte[] key = BleProtocolStack.getInstance().sendL2Package(l2Package);
        ResponseFrame responseFrame = null;
        // Null is returned when there is no acknowledgement or no reply. It is also returned when
        // the reply header is not a passthrough header, or when isKeyPackageValueNull reports key
        // package 32 empty. A disconnect is thrown instead.
        if (!BleProtocolStack.getInstance().waitSendSuccess(key)) {
            Logger.d(TAG, "sendPassthroughCommand not ack ");
        } else {
            L2Package results = BleProtocolStack.getInstance().obtainedResults(key);
            if (results == null) {
                Logger.d(TAG, "sendPassthroughCommand L2Header is error! results is null ");
            } else if (!L2Header.isPassthroughL2Header(results.getHeader())) {
                Logger.d(TAG, "sendPassthqroughCommand L2Header is error! ");
            } else {
                L2Payload resultPayload = L2Payload.parseL2Payload(results.getPayload());
                KeyPackage keyPackage = resultPayload.getKeyPackage((byte) 32);
                if (!KeyPackage.isKeyPackageValueNull(keyPackage)) {
                    responseFrame = ResponseFrame.parseResponseFrame(keyPackage.getKeyValue());
                }
            }
        }
        return responseFrame;
    }

    private boolean isConfigNull() {
        return config == null;
    }

    /**
     * Holds the info cached by the last successful lookInfoAndState and is null until then. repair
     * uses that null to trigger a query.
     */
    public DeviceInfo getBleDeviceInfo() {
        return bleDeviceInfo;
    }

    /**
     * 查看信息和状态
     */
    public boolean lookInfoAndState() throws NotAccessException {
        boolean result = false;
        L2Payload l2Payload = new L2Payload();
        KeyPackage it = getAccessTokenKeyPackage();
        l2Payload.addKeyPackage(it);
        l2Payload.addKeyPackage(KeyPackage.createLookInfoAndStateKeyPackage());
        // Both info queries send a device-info package, and the reply must carry a device-info
        // header to be parsed.
        L2Package l2Package = L2Package.createDeviceInfoL2Package(l2Payload.toByteArray());
        byte[] key = BleProtocolStack.getInstance().sendL2Package(l2Package);
        try {
            if (BleProtocolStack.getInstance().waitSendSuccess(key)) {
                L2Package results = BleProtocolStack.getInstance().obtainedResults(key);
                result = parseDeviceInfoAndState(results);
            } else {
                Logger.d(TAG, "lookInfoAndState not acks!");
            }
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 查看电量
     */
    public boolean lookBatteryLevel() throws NotAccessException {
        boolean result = false;
        L2Payload l2Payload = new L2Payload();
        KeyPackage it = getAccessTokenKeyPackage();
        l2Payload.addKeyPackage(it);
        // Asks only for the battery level. parseBatteryLevel appends it to the existing
        // bleDeviceInfo instead of replacing the object.
        l2Payload.addKeyPackage(KeyPackage.createBatteryLevelKeyPackage());
        L2Package l2Package = L2Package.createDeviceInfoL2Package(l2Payload.toByteArray());
        byte[] key = BleProtocolStack.getInstance().sendL2Package(l2Package);
        try {
            if (BleProtocolStack.getInstance().waitSendSuccess(key)) {
                L2Package results = BleProtocolStack.getInstance().obtainedResults(key);
                result = parseBatteryLevel(results);
            } else {
                Logger.d(TAG, "lookBatteryLevel not acks!");
            }
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }
        return result;
    }

    private boolean parseDeviceInfoAndState(L2Package l2package) {
        boolean result = true;
        // Every field in the reply is optional. A missing key package is only logged, that field
        // keeps DeviceInfo's default, and the method still returns true.
        if (l2package == null || !L2Header.isDeviceInfoL2Header(l2package.getHeader())) {
            result = false;
            Logger.e(TAG, "parseInfoAndState L2Header is error! ");
        } else {
            // A fresh object replaces bleDeviceInfo as a whole, so fields from an earlier query
            // that are absent from this reply are dropped.
            DeviceInfo newInfo = new DeviceInfo();
            L2Payload l2Payload = L2Payload.parseL2Payload(l2package.getPayload());
            KeyPackage manufacturerNamePackage = l2Payload.getKeyPackage((byte) 16);
            if (manufacturerNamePackage != null) {
                newInfo.setManufacturerName(bytesToString(manufacturerNamePackage.getKeyValue()));
            } else {
                Logger.d(TAG, "parseInfoAndState ManufacturerName is null");
            }
            KeyPackage modelNumberPackage = l2Payload.getKeyPackage((byte) 32);
            if (modelNumberPackage != null) {
                newInfo.setModelNumber(bytesToString(modelNumberPackage.getKeyValue()));
            } else {
                Logger.d(TAG, "parseInfoAndState ModelNumber is null");
            }
            KeyPackage serialNumberPackage = l2Payload.getKeyPackage((byte) 33);
            if (serialNumberPackage != null) {
                byte[] value = serialNumberPackage.getKeyValue();
                newInfo.setSerialNumber(bytesToString(value));
                // Capacity is taken from the second byte of the serial-number value alone, turned
                // into a one-character string.
                newInfo.setCapacity(bytesToString(new byte[]{value[1]}));
            } else {
                Logger.d(TAG, "parseInfoAndState SerialNumber is null");
            }
            KeyPackage hardwareRevisionPackage = l2Payload.getKeyPackage((byte) 34);
            if (hardwareRevisionPackage != null) {
                newInfo.setHardwareRevision(bytesToString(hardwareRevisionPackage.getKeyValue()));
            } else {
                Logger.d(TAG, "parseInfoAndState HardwareRevision is null");
            }
            KeyPackage firmwareRevisionPackage = l2Payload.getKeyPackage((byte) 48);
            if (firmwareRevisionPackage != null) {
                newInfo.setFirmwareRevision(bytesToString(firmwareRevisionPackage.getKeyValue()));
            } else {
                Logger.d(TAG, "parseInfoAndState FirmwareRevision is null");
            }
            KeyPackage softwareRevisionPackage = l2Payload.getKeyPackage((byte) 49);
            if (softwareRevisionPackage != null) {
                newInfo.setSoftwareRevision(bytesToString(softwareRevisionPackage.getKeyValue()));
            } else {
                Logger.d(TAG, "parseInfoAndState SoftwareRevision is null");
            }

            KeyPackage batteryLevelPackage = l2Payload.getKeyPackage((byte) 50);
            if (batteryLevelPackage != null) {
                byte[] value = batteryLevelPackage.getKeyValue();
                if (value != null && value.length == 2) {
                    // The two bytes are read high byte first, so {0x01, 0x2C} gives 0x012C, which
                    // is 300. The result is a signed short, so a high byte of 0x80 or more gives a
                    // negative level. Values whose length is not 2 are ignored.
                    newInfo.addBatteryLevel((short) ((0 | value[0]) << 8 | value[1] & 0xff));
                }
            } else {
                Logger.d(TAG, "parseInfoAndState BatteryLevel is null");
            }

            KeyPackage systemIdPackage = l2Payload.getKeyPackage((byte) 66);
            if (systemIdPackage != null) {
                newInfo.setSystemId(bytesToString(systemIdPackage.getKeyValue()));
            } else {
                Logger.d(TAG, "parseInfoAndState SystemId is null");
            }
            KeyPackage reignPackage = l2Payload.getKeyPackage((byte) 80);
            if (reignPackage != null) {
                // Reign is true only when the first value byte is 0; any other byte gives false.
                newInfo.setReign(reignPackage.getKeyValue()[0] == 0 ? true : false);
            } else {
                Logger.d(TAG, "parseInfoAndState Reign is null");
            }
            bleDeviceInfo = newInfo;
        }
        return result;
    }

    private boolean parseBatteryLevel(L2Package l2package) {
        boolean result = true;
        // A missing battery package makes this return false, unlike parseDeviceInfoAndState. A
        // badly sized value or a null bleDeviceInfo still returns true with nothing stored, so
        // lookInfoAndState must have run for the level to be kept.
        if (l2package == null || !L2Header.isDeviceInfoL2Header(l2package.getHeader())) {
            result = false;
            Logger.e(TAG, "parseInfoAndState L2Header is error! ");
        } else {
            L2Payload l2Payload = L2Payload.parseL2Payload(l2package.getPayload());
            KeyPackage batteryLevelPackage = l2Payload.getKeyPackage((byte) 50);
            if (batteryLevelPackage != null) {
                byte[] value = batteryLevelPackage.getKeyValue();
                if (value != null && value.length == 2) {
                    short level = (short) ((0 | value[0]) << 8 | value[1] & 0xff);
                    if (bleDeviceInfo != null) {
                        bleDeviceInfo.addBatteryLevel(level);
                    }
                }
            } else {
                Logger.d(TAG, "parseInfoAndState BatteryLevel is null");
                result = false;
            }
        }
        return result;
    }

    /**
     * 查找手环：同时点亮蓝、红、绿灯并让蜂鸣器发声
     */
    public boolean lookForABKey() throws Exception {
        // repair fills bleDeviceInfo first if it is empty. Its outcome does not stop the command
        // below.
        repair();
        boolean result;
        L2Payload l2Payload = new L2Payload();
        KeyPackage KeyPackage = getAccessTokenKeyPackage();
        if (KeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(KeyPackage);
        // The same-time control package comes before the three light packages and the buzzer
        // package, so all of them go out in one control package.
        l2Payload.addKeyPackage(KeyPackage.createSameTimeControlKeyPackage());
        // Fixed pattern {0x23, 0x01, 0x01}: mode 2 in the high nibble, way 3 in the low nibble,
        // frequency 1 and one channel.
        byte[] stateBuffer = new byte[3];
        //模式
        stateBuffer[0] |= (0x02 & 0x0f) << 4;
        //方式
        stateBuffer[0] |= 0x03 & 0x0f;
        //频率：1
        stateBuffer[1] |= 0x01 & 0xff;
        //路数：1
        stateBuffer[2] |= 0x01 & 0xff;
        l2Payload.addKeyPackage(KeyPackage.createBlueLightDisplayModeKeyPackage(stateBuffer));
        l2Payload.addKeyPackage(KeyPackage.createRedLightDisplayModeKeyPackage(stateBuffer));
        l2Payload.addKeyPackage(KeyPackage.createGreenLightDisplayModeKeyPackage(stateBuffer));
        // Mode 2 is already in the high nibble, so the buzzer package receives the same three
        // bytes as the lights.
        stateBuffer[0] |= (0x02 & 0x0f) << 4;
        l2Payload.addKeyPackage(KeyPackage.createBuzzerWorkModeKeyPackage(stateBuffer));
        L2Package l2pg = L2Package.createControlL2Package(l2Payload.toByteArray());
        byte[] getKey = BleProtocolStack.getInstance().sendL2Package(l2pg);
        result = BleProtocolStack.getInstance().waitSendSuccess(getKey);
        return result;
    }

    public static boolean isSupportABKey(Context context) {
        boolean result = true;
        // Checks only that the device declares Bluetooth LE hardware. Whether Bluetooth is on, or
        // permissions are granted, is not looked at here.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            result = false;
            Logger.e(TAG, "not supprot BluetoothBle!");
        }
        return result;
    }

    /**
     * 设备信息为空时重新查询设备信息和状态
     */
    public void repair() {
        // Only a null bleDeviceInfo triggers a query, so existing info is not refreshed here. A
        // missing token is logged by NotAccessException's one-line printStackTrace and swallowed.
        if (bleDeviceInfo == null) {
            try {
                lookInfoAndState();
            } catch (NotAccessException e) {
                e.printStackTrace();
            }
        }
    }

    private static String bytesToString(byte[] buffer) {
        // new String decodes with the platform default charset. A null buffer gives an empty
        // string.
        return buffer == null ? "" : new String(buffer);
    }

    private static final String TAG = "BaseABKey";

    /**
     * The address of this key. openConnection, isConnected and isConnecting compare it with the
     * stack's connection, so it must not be null.
     */
    protected abstract String getMacAddress();

    /**
     * 打开连接
     */
    public boolean openConnection() {
        return BleProtocolStack.getInstance().openConnection(getMacAddress());
    }

    /**
     * 断开连接
     */
    public void disconnectABKey(boolean keepConnection) {
        // With keepConnection true nothing happens. Otherwise the key, reconnection-exception and
        // disconnect listeners are cleared on the stack before it is asked to disconnect.
        if (!keepConnection) {
            BleProtocolStack.getInstance().setOnKeyListener(null);
            BleProtocolStack.getInstance().setOnReconnectionExceptionListener(null);
            BleProtocolStack.getInstance().setOnABKeyDisconnectedListener(null);
            Logger.e("BluetoothBleService", " baseabkey disconnectABKey");
            BleProtocolStack.getInstance().disconnectABKey(false);
        }
    }

    /**
     * 判断是否连接正常
     *
     * @return 是否连接
     */
    public boolean isConnected() {
        // The stack is shared, so its connected flag alone may belong to another key. Matching the
        // last connection's MAC address ties the answer to this instance.
        return getMacAddress().equals(BleProtocolStack.getInstance().getLastConnectionMacAddress()) && BleProtocolStack.getInstance().isConnected();
    }

    /**
     * 连接进行中
     *
     * @return 是否正在连接
     */
    public boolean isConnecting() {
        return getMacAddress().equals(BleProtocolStack.getInstance().getLastConnectionMacAddress()) && BleProtocolStack.getInstance().isConnecting();
    }

    /**
     * 重连进行中
     *
     * @return 是否正在重连
     */
    public boolean isReconnectioning() {
        // No MAC check is made here, so this reports reconnection for whichever key the stack is
        // handling.
        return BleProtocolStack.getInstance().isReconnectioning();
    }

    public boolean isCanAccess() {
        return BleProtocolStack.getInstance().isCanAccess();
    }

    /**
     * The listener is stored on the stack singleton, so a later call from any BaseABKey instance
     * replaces it.
     */
    public void setOnABKeyDisconnectedListener(DisconnectedListener listener) {
        Logger.e(TAG, "setOnABKeyDisconnectedListener");
        BleProtocolStack.getInstance().setOnABKeyDisconnectedListener(listener);
    }

    public void setOnReconnectionExceptionListener(ExceptionListener listener) {
        BleProtocolStack.getInstance().setOnReconnectionExceptionListener(listener);
    }

    public ak.im.blue.intface.DisconnectedListener getOnABKeyDisconnectedListene() {
        return BleProtocolStack.getInstance().getOnABKeyDisconnectedListene();
    }

    public synchronized ak.im.blue.intface.ExceptionListener getOnReconnectionExceptionListener() {
        return BleProtocolStack.getInstance().getOnReconnectionExceptionListener();
    }

    /**
     * 发送MCU读写请求命令，reqCode 只接受 0x00 和 0x21，sub_code 至少为 0x01
     */
    public ResponseFrame sendMcuReadWriteCommand(byte reqCode, byte sub_code, byte[] dataBuf, byte[] trackAddress) throws NotAccessException, ConnectionDisconnectedException {
        ResponseFrame responseFrame = null;
        // && binds tighter than ||, so a request is rejected when reqCode is neither 0x00 nor
        // 0x21, or when sub_code is below 1. sub_code is a signed byte, so 0x80 to 0xFF also count
        // as below 1. A rejected request returns null without sending.
        if (reqCode != 0x00 && 0x21 != reqCode || sub_code < 0x01) {
            Logger.d(TAG, "sendcreateMcuReadWriteCommand reqCode error!");
        } else {
            L2Payload l2Payload = new L2Payload();
            KeyPackage keyPackage = getAccessTokenKeyPackage();
            l2Payload.addKeyPackage(keyPackage);
            int trackAddressLength = trackAddress == null ? 0 : trackAddress.length;
            int subCodeByte = 1;
            int commandDataBytes = trackAddressLength + subCodeByte;
            int cmdLengthByte = 1;
            int dataLength;
            byte[] requestBytes;
            dataLength = dataBuf == null ? 0 : dataBuf.length;
            // The request is laid out as reqCode, sub_code, the data bytes, then the track address
            // at the very end. For 3 data bytes and a 2-byte address the array is 7 bytes long:
            // data at 2..4 and the address at 5..6. Null or empty arrays add no bytes.
            requestBytes = new byte[dataLength + commandDataBytes + cmdLengthByte];
            requestBytes[0] = reqCode;
            requestBytes[1] = sub_code;
            if (dataBuf != null && dataBuf.length != 0) {
                System.arraycopy(dataBuf, 0, requestBytes, 2, dataBuf.length);
            }
            if (trackAddress != null && trackAddress.length != 0) {
                //把track address拷贝到requestBytes数组中的后几个字节中
                System.arraycopy(trackAddress, 0, requestBytes, requestBytes.length - trackAddress.length, trackAddress.length);
            }
            l2Payload.addKeyPackage(KeyPackage.createReadWriteMcuRequestKeyPackage(requestBytes));
            L2Package l2Package = L2Package.createMcuReadWriteL2Package(l2Payload.toByteArray());
            byte[] key = BleProtocolStack.getInstance().sendL2Package(l2Package);
            // Null is returned when there is no acknowledgement or no reply; a disconnect is
            // thrown to the caller.
            if (!BleProtocolStack.getInstance().waitSendSuccess(key)) {
                Logger.d(TAG, "sendcreateMcuReadWriteCommand  not ack");
            } else {
                L2Package results = BleProtocolStack.getInstance().obtainedResults(key);
                if (results == null) {
                    Logger.d(TAG, "sendcreateMcuReadWriteCommand not results!");
                } else {
                    responseFrame = parseMcuResponse(results);
                }
            }
        }
        return responseFrame;
    }

    private ResponseFrame parseMcuResponse(L2Package results) {
        ResponseFrame responseFrame;
        // The reply header is not checked here. The frame is read from key package 32, and null is
        // returned when that package is absent.
        L2Payload resultPayload = L2Payload.parseL2Payload(results.getPayload());
        KeyPackage keyPackage = resultPayload.getKeyPackage((byte) 32);
        if (keyPackage != null) {
            responseFrame = ResponseFrame.parseResponseFrame(keyPackage.getKeyValue());
        } else {
            responseFrame = null;
        }
        return responseFrame;
    }

    public boolean isBindingBeforeInit() {
        // True only when this key's MAC is the stack's current connection and the stack reports
        // that access is possible.
        return isConnected() && isCanAccess();
    }

    /**
     * 默认监听
     */
    public static class ABKeyListener implements OnReceiveLogListener, DisconnectedListener, KeyListener, ExceptionListener {
        @Override
        public void onException() {
            Logger.e(TAG, "onException");
        }

        @Override
        public void onKey(byte i) {
            Logger.i(TAG, "onKey is" + i);
            // Each key event becomes an ordered broadcast, with the action defined by
            // ABKeyKeyInputActivity and no required permission. It is sent through the application
            // context, so receivers get it one at a time by priority.
            Intent intent = new Intent(ABKeyKeyInputActivity.actionKeyDown);
            AppContext.get().sendOrderedBroadcast(intent, null);
        }

        @Override
        public void onDisconnected() {
            Logger.d(TAG, "onDisconnected");
        }

        @Override
        public void onReceiveLog(byte[] bytes) {
            // The log bytes are decoded with the platform default charset before being written to
            // the log.
            Logger.d("ble_device_log_tag", "onReceiveLog : " + new String(bytes));
        }
    }

    public ABKeyListener getDefaultABKeyListener() {
        return defaultListener;
    }

    public boolean isAccessTestSucce() {
        // Only stored. Nothing in this class reads or writes it besides this getter and its
        // setter.
        return accessTestSucceed;
    }

    public void setAccessTestSucce(boolean accessTestSucce) {
        this.accessTestSucceed = accessTestSucce;
    }

    /**
     * 设定时间延迟
     */
    public boolean setTimeDelay(byte delay) throws NotAccessException {
        boolean result = false;
        L2Payload l2Payload = new L2Payload();
        KeyPackage KeyPackage = getAccessTokenKeyPackage();
        if (KeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(KeyPackage);
        // The delay goes out as one raw byte in a parameter-config package.
        l2Payload.addKeyPackage(KeyPackage.createTimeDelayKeyPackage(new byte[]{delay}));
        L2Package l2pg = L2Package.createParameterConfigL2Package(l2Payload.toByteArray());
        byte[] getKey = BleProtocolStack.getInstance().sendL2Package(l2pg);
        try {
            result = BleProtocolStack.getInstance().waitSendSuccess(getKey);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean notifyMcu() {
        return BleProtocolStack.getInstance().ping();
    }

    public static void permissionSupport() {
        BleProtocolStack.getInstance().permissionSupport();
    }

    /**
     * 固件升级：查询运行分区，发送固件信息，分块写入文件，最后开始升级
     */
    public boolean firmwareUpdate(FirmwareInfo info) throws NotAccessException {
        // Each step sends a firmware-update package, waits for its acknowledgement, then reads the
        // reply with the returned key. A null key means the send was not acknowledged or the link
        // dropped.
        byte[] runBlockKey = sendRunBlock();
        if (runBlockKey == null) {
            Logger.w(TAG, "sendRunBlock error!");
            return false;
        }
        int status;
        L2Package l2Package = null;
        try {
            l2Package = BleProtocolStack.getInstance().obtainedResults(runBlockKey);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
            return false;
        }
        // The running-block reply's key package 50 yields a status byte, and -1 means the reply or
        // the package was missing. The status decides both which MD5 is sent and which half of the
        // file is written.
        status = parseUpdateStatus(l2Package);
        // Failures at this step, at the revision check and at a block write broadcast
        // "action_consuming_results" before returning false. The other failure paths only log.
        if (status == -1) {
            Intent intent = new Intent("action_consuming_results");
            AppContext.get().sendBroadcast(intent);
            return false;
        }
        byte[] firmwareInfoKey;
        try {
            // Status 0 selects MD5 B and the second half; any other status selects MD5 A and the
            // first half, matching readFileBlocks.
            firmwareInfoKey = sendFirmwareInfo(info, status);
            if (firmwareInfoKey == null) {
                return false;
            }
        } catch (FileNotFoundException e) {
            Logger.e(TAG, e.getMessage());
            return false;
        }
        try {
            l2Package = BleProtocolStack.getInstance().obtainedResults(firmwareInfoKey);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
            return false;
        }
        // The reply to the firmware info must carry key package 48 with a first byte of 0;
        // anything else ends the update.
        if (!checkFirmwareRevision(l2Package)) {
            Intent intent = new Intent("action_consuming_results");
            AppContext.get().sendBroadcast(intent);
            return false;
        }

        try {
            ArrayList<byte[]> blocks = readFileBlocks(info.getFilePath(), status);
            if (blocks.isEmpty()) {
                Logger.w(TAG, "file len is 0");
                return false;
            }
            for (byte[] array : blocks) {
                byte[] blockKey = null;
                boolean blockWritten = false;
                // 每块最多尝试两次
                for (int i = 1; i <= 2; i++) {
                    blockKey = sendWriteFileBlock(array);
                    if (blockKey != null) {
                        // obtainedResults can throw ConnectionDisconnectedException, which the
                        // catch below turns into false.
                        blockWritten = isWriteFileBlockEndOk(BleProtocolStack.getInstance().obtainedResults(blockKey));
                        if (blockWritten) {
                            break;
                        }
                    }
                }
                if (!blockWritten) {
                    Intent intent = new Intent("action_consuming_results");
                    AppContext.get().sendBroadcast(intent);
                    Logger.w(TAG, "parse WriteFileBlockEnd error!");
                    return false;
                }
            }
        } catch (FileNotFoundException e) {
            Logger.e(TAG, e.toString());
            return false;
        } catch (IOException e) {
            Logger.e(TAG, e.toString());
            return false;
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
            return false;
        }
        try {
            // After the last block, the next pending reply is read without a key. It must carry
            // key package 16 with a first byte of 0.
            l2Package = BleProtocolStack.getInstance().obtainedResults();
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
            return false;
        }
        if (!isWriteEndOk(l2Package)) {
            Logger.w(TAG, "parse WriteEnd the package error!");
            return false;
        }
        // Start-update is sent with updateBootloader true and erase false. Success here only means
        // the device acknowledged it.
        if (!sendStartUpdate(true, false)) {
            Logger.w(TAG, "no rec StartUpdate the ack");
            return false;
        }
        Logger.i(TAG, "firmwareUpdate succ");
        return true;

    }

    /**
     * Send FirmwareinfoKeyPackage
     *
     * @param firmwareInfo FirmwareInfo
     * @param status       为 0 时使用 B 段的 MD5，否则使用 A 段的 MD5
     */
    private byte[] sendFirmwareInfo(FirmwareInfo firmwareInfo, int status) throws NotAccessException, FileNotFoundException {
        File file = new File(firmwareInfo.getFilePath());
        if (!file.exists())
            throw new FileNotFoundException();
        // The size sent is half the file, matching what readFileBlocks sends, so a 204800-byte
        // file reports 102400. ByteUtils.longToByteArray stores it in three bytes, which hold at
        // most 16777215.
        long fileSize = file.length() / 2;
        L2Payload l2Payload = new L2Payload();
        KeyPackage KeyPackage = getAccessTokenKeyPackage();
        if (KeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(KeyPackage);
        byte[] version = firmwareInfo.getVersion().getBytes();
        int md5Length = 32;
        // The info value is the 3 size bytes, then the MD5 bytes, then the version string's bytes.
        // With a 32-byte MD5 and version "1.2" it is 38 bytes.
        byte[] infoBytes = new byte[3 + md5Length + version.length];
        byte[] sizeBytes = ByteUtils.longToByteArray(fileSize, 3);
        byte[] md5Bytes = status == 0 ? firmwareInfo.getMd5B() : firmwareInfo.getMd5A();
        System.arraycopy(sizeBytes, 0, infoBytes, 0, sizeBytes.length);
        System.arraycopy(md5Bytes, 0, infoBytes, sizeBytes.length, md5Bytes.length);
        System.arraycopy(version, 0, infoBytes, sizeBytes.length + md5Bytes.length, version.length);
        l2Payload.addKeyPackage(KeyPackage.createFirmwareInfoKeyPackage(infoBytes));
        L2Package l2Package = L2Package.createFirmwareUpdateL2Package(l2Payload.toByteArray());
        byte[] key = BleProtocolStack.getInstance().sendL2Package(l2Package);
        try {
            if (BleProtocolStack.getInstance().waitSendSuccess(key)) {
                return key;
            }
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }
        return null;
    }

    private byte[] sendWriteFileBlock(byte[] bytes) throws NotAccessException {
        L2Payload l2Payload = new L2Payload();
        KeyPackage KeyPackage = getAccessTokenKeyPackage();
        if (KeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(KeyPackage);
        l2Payload.addKeyPackage(KeyPackage.createWriteFileBlockKeyPackage(bytes));
        L2Package l2Package = L2Package.createFirmwareUpdateL2Package(l2Payload.toByteArray());
        byte[] key = BleProtocolStack.getInstance().sendL2Package(l2Package);
        try {
            if (BleProtocolStack.getInstance().waitSendSuccess(key)) {
                return key;
            }
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean sendStartUpdate(boolean updateBootloader, boolean erase) throws NotAccessException {
        boolean result = false;
        L2Payload l2Payload = new L2Payload();
        KeyPackage KeyPackage = getAccessTokenKeyPackage();
        if (KeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(KeyPackage);
        // With erase false, bits 0 and 4 are set, giving 0x11; with erase true the byte stays
        // 0x00.
        byte[] stateBuffer = new byte[1];
        if (!erase) {
            stateBuffer[0] |= 0x01;
        }
        if (!erase) {
            stateBuffer[0] |= (0x01) << 4;
        }
        l2Payload.addKeyPackage(KeyPackage.createStartUpdateKeyPackage(stateBuffer));
        L2Package l2Package = L2Package.createFirmwareUpdateL2Package(l2Payload.toByteArray());
        byte[] key = BleProtocolStack.getInstance().sendL2Package(l2Package);
        try {
            result = BleProtocolStack.getInstance().waitSendSuccess(key);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }
        return result;
    }

    private boolean isWriteEndOk(L2Package l2Package) {
        boolean result = false;
        if (l2Package == null) {
            Logger.e(TAG, "write end the l2package is null");
        } else {
            L2Payload l2Payload = L2Payload.parseL2Payload(l2Package.getPayload());
            KeyPackage keyPackage = l2Payload.getKeyPackage((byte) 16);
            // Success needs key package 16 whose first value byte is 0. A null reply or a missing
            // package gives false.
            if (keyPackage != null && keyPackage.getKeyValue()[0] == 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 按 512 字节分块读取固件文件的一半；status 为 0 时读取后半部分
     */
    private static ArrayList<byte[]> readFileBlocks(String filePath, int status) throws IOException {
        ArrayList<byte[]> bytes = new ArrayList<>();
        File file = new File(filePath);
        if (!file.exists()) {
            throw new FileNotFoundException();
        }
        long fileSize = file.length();
        // Only half the file is sent. A 2050-byte file gives 1025 bytes, read as two 512-byte
        // blocks and one final 1-byte block. Status 0 starts reading at byte 1025, the second
        // half; any other status starts at byte 0. A file of 0 or 1 bytes gives an empty list,
        // which firmwareUpdate treats as failure.
        long halfFileSize = fileSize / 2;
        if (halfFileSize == 0) {
            return bytes;
        }
        int count = (int) (halfFileSize / 512);
        // The file is opened only after the empty case has returned, and it is closed at the end
        // of the normal path.
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
        if (status == 0) {
            randomAccessFile.seek(fileSize / 2);
        }
        for (int i = 0; i < count; i++) {
            byte[] buffer = new byte[512];
            randomAccessFile.read(buffer);
            bytes.add(buffer);
        }
        int leftCount = (int) (halfFileSize % 512);
        if (leftCount != 0) {
            byte[] buffer = new byte[leftCount];
            randomAccessFile.read(buffer);
            bytes.add(buffer);
        }
        randomAccessFile.close();
        return bytes;
    }

    private boolean isWriteFileBlockEndOk(L2Package l2Package) {
        boolean result = false;
        if (l2Package == null) {
            Logger.e(TAG, "WriteFileBlockEnd l2packge is null!");
        } else {
            L2Payload l2Payload = L2Payload.parseL2Payload(l2Package.getPayload());
            // A block is accepted only when the reply has key package 33 whose first value byte is
            // 0.
            KeyPackage keyPackage = l2Payload.getKeyPackage((byte) 33);
            if (keyPackage == null) {
                Logger.w(TAG, "parseWriteFileBlockEnd keyPackage is null!");
            } else if (keyPackage.getKeyValue()[0] == 0) {
                result = true;
            }
        }
        return result;
    }

    public static void setOnBluetoothClosedListener(OnBluetoothClosedListener listen) {
        Logger.i(TAG, "setOnBluetoothClosedListener");
        BleProtocolStack.getInstance().setOnBluetoothClosedListener(listen);
    }

    private int parseUpdateStatus(L2Package l2Package) {
        int status = -1;
        if (l2Package == null) {
            Logger.e(TAG, "WriteFileBlockEnd l2packge is null!");
            return status;
        }
        L2Payload l2Payload = L2Payload.parseL2Payload(l2Package.getPayload());
        KeyPackage keyPackage = l2Payload.getKeyPackage((byte) 50);
        if (keyPackage == null) {
            Logger.w(TAG, "parseWriteFileBlockEnd keyPackage is null!");
            return status;
        }

        // The first value byte is returned as a signed byte; -1 is also the value used above for a
        // missing reply or package.
        status = keyPackage.getKeyValue()[0];
        return status;
    }

    private boolean checkFirmwareRevision(L2Package l2Package) {
        boolean result = false;
        if (l2Package == null) {
            Logger.e(TAG, "WriteFileBlockEnd l2packge is null!");
        } else {
            L2Payload l2Payload = L2Payload.parseL2Payload(l2Package.getPayload());
            KeyPackage keyPackage = l2Payload.getKeyPackage((byte) 48);
            if (keyPackage == null) {
                Logger.w(TAG, "parseWriteFileBlockEnd keyPackage is null!");
            } else if (keyPackage.getKeyValue()[0] == 0) {
                result = true;
            }
        }
        return result;
    }

    private byte[] sendRunBlock() throws NotAccessException {
        L2Payload l2Payload = new L2Payload();
        KeyPackage KeyPackage = getAccessTokenKeyPackage();
        if (KeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(KeyPackage);
        // Asks for the running-block state. The key is returned only when the send is
        // acknowledged, so firmwareUpdate can fetch the reply with it.
        l2Payload.addKeyPackage(KeyPackage.createRunBlockKeyPackage());
        L2Package l2Package = L2Package.createFirmwareUpdateL2Package(l2Payload.toByteArray());
        byte[] key = BleProtocolStack.getInstance().sendL2Package(l2Package);

        try {
            if (BleProtocolStack.getInstance().waitSendSuccess(key)) {
                return key;
            }
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 计算固件文件前后两半的 MD5 并写入 info，始终返回 false
     */
    public static boolean getMD5(FirmwareInfo info) throws IOException, NoSuchAlgorithmException {
        File file = new File(info.getFilePath());
        if (!file.exists()) {
            throw new FileNotFoundException();
        }
        long fileSize = file.length();
        if (fileSize != 0) {
            FileInputStream fis = new FileInputStream(file);
            // Each half is fileSize / 2 bytes, so for an odd size the last byte falls in neither
            // half: a 1025-byte file hashes bytes 0..511 and 512..1023. These are the halves
            // readFileBlocks sends, so Md5A pairs with a non-zero status and Md5B with status 0.
            int size = (int) (fileSize / 2);
            byte[] firstHalf = new byte[size];
            byte[] secondHalf = new byte[size];
            fis.read(firstHalf);
            fis.read(secondHalf);
            fis.close();
            info.setMd5A(HashUtils.MD5HashStream(firstHalf));
            info.setMd5B(HashUtils.MD5HashStream(secondHalf));
        }
        return false;
    }

    public static class NotAccessException extends Exception {
        public NotAccessException() {
            super("ABKey NotAccess!");
        }

        /**
         * Overridden to log one line, so catch blocks that call printStackTrace on this exception
         * print no stack trace.
         */
        @Override
        public void printStackTrace() {
            Logger.e(TAG, "NotAccessException!");
        }
    }

    public boolean setBleName(String name) throws NotAccessException {
        // Unlike setDivceName, no length check is made here. The bytes go out under the BLE-name
        // key package in a parameter-config package.
        byte[] keyValue = name.getBytes();
        L2Payload l2Payload = new L2Payload();
        KeyPackage KeyPackage = getAccessTokenKeyPackage();
        if (KeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(KeyPackage);
        l2Payload.addKeyPackage(KeyPackage.createBleNameConfigKeyPackage(keyValue));
        L2Package l2Package = L2Package.createParameterConfigL2Package(l2Payload.toByteArray());
        byte[] key = BleProtocolStack.getInstance().sendL2Package(l2Package);
        boolean result = false;
        try {
            result = BleProtocolStack.getInstance().waitSendSuccess(key);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean accessAuthentication() {
        return BleProtocolStack.getInstance().accessAuthentication();
    }

    public void setOnReceiveLogListener(OnReceiveLogListener listener) {
        BleProtocolStack.getInstance().setOnReceiveLogListener(listener);
    }


    public void setOnKeyListener(KeyListener onKeyListener) {
        BleProtocolStack.getInstance().setOnKeyListener(onKeyListener);
    }

    /**
     * 查询复位日志
     */
    public List<ResetLog> queryResetLog() throws NotAccessException {
        List<ResetLog> logs = new ArrayList<>();
        L2Payload l2Payload = new L2Payload();
        KeyPackage KeyPackage = getAccessTokenKeyPackage();
        if (KeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(KeyPackage);
        l2Payload.addKeyPackage(KeyPackage.createQueryResetLogKeyPackage());
        L2Package l2pg = L2Package.createResetLogL2Package(l2Payload.toByteArray());
        byte[] getKey = BleProtocolStack.getInstance().sendL2Package(l2pg);
        L2Package l2p = null;
        try {
            if (BleProtocolStack.getInstance().waitSendSuccess(getKey)) {
                // The reply is read without a key. No acknowledgement returns an empty list, and a
                // disconnect leaves l2p null, which also yields an empty list.
                l2p = BleProtocolStack.getInstance().obtainedResults();
            } else {
                return logs;
            }
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }
        if (l2p != null) {
            byte id = 0;
            byte[] buffer = null;
            int index = 0;
            if (L2Header.isResetLogL2Header(l2p.getHeader())) {
                L2Payload payload = L2Payload.parseL2Payload(l2p.getPayload());
                KeyPackage keyPackage = payload.getKeyPackage((byte) 32);
                // The value starts with a count byte, followed by that many 9-byte entries: a
                // one-byte id and eight state bytes shown as hex. With count 2 the value must be
                // 19 bytes, the first entry at 1..9 and the second at 10..18. Parsing stops early,
                // keeping the entries already read, when the next entry would run past the end.
                if (keyPackage != null && keyPackage.getKeyValue() != null && keyPackage.getKeyValue().length > 0) {
                    buffer = keyPackage.getKeyValue();
                    id = buffer[0];
                    index += 1;
                }
            }
            // The count is a signed byte, so only values 1..127 start the loop.
            if (id > 0) {
                for (int i = 0; i < id; i++) {
                    byte[] sbf = new byte[8];
                    if (index + 1 + sbf.length > buffer.length) {
                        Logger.w(TAG, "queryResetLog buffer length error!");
                        break;
                    }
                    ResetLog resetLog = new ResetLog();
                    resetLog.setId(buffer[index]);
                    index += 1;
                    System.arraycopy(buffer, index, sbf, 0, sbf.length);
                    resetLog.setState(StringUtils2.getHexString(sbf));
                    index += sbf.length;
                    logs.add(resetLog);
                }
            }
        }
        return logs;
    }

    public boolean sendPassthroughATInstruction(String atInstruction) {
        L2Payload l2Payload = new L2Payload();
        // No access-token package is added here. The payload holds only the AT instruction bytes,
        // in an AT-passthrough package.
        l2Payload.addKeyPackage(KeyPackage.createPassthroughATInstructionKeyPackage(atInstruction.getBytes()));
        L2Package l2Package = L2Package.createAtPassthroughL2Package(l2Payload.toByteArray());
        byte[] key = BleProtocolStack.getInstance().sendL2Package(l2Package);
        boolean result = false;
        try {
            result = BleProtocolStack.getInstance().waitSendSuccess(key);
        } catch (ConnectionDisconnectedException c) {
            c.printStackTrace();
        }
        return result;
    }

    public boolean setMachineSN(String machineSN) throws NotAccessException {
        // The serial must be exactly 12 bytes in the default charset. Null or any other length
        // returns false without sending.
        byte[] keywordValue = machineSN == null ? new byte[0] : machineSN.getBytes();
        if (keywordValue.length != 12) {
            return false;
        }
        L2Payload l2Payload = new L2Payload();

        l2Payload.addKeyPackage(getAccessTokenKeyPackage());
        l2Payload.addKeyPackage(KeyPackage.createSNSetKeyPackage(keywordValue));

        L2Package l2Package = L2Package.createFactorySetL2Package(l2Payload.toByteArray());
        byte[] key = BleProtocolStack.getInstance().sendL2Package(l2Package);
        boolean result = false;
        try {
            result = BleProtocolStack.getInstance().waitSendSuccess(key);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }

        return result;
    }

    public boolean setEnterprisePassword(byte[] keywordValue) throws NotAccessException {
        // Exactly 32 bytes are required, and other lengths return false without sending. A null
        // array fails at .length.
        if (keywordValue.length != 32) {
            return false;
        }

        L2Payload l2Payload = new L2Payload();

        l2Payload.addKeyPackage(getAccessTokenKeyPackage());
        l2Payload.addKeyPackage(KeyPackage.createEnterprisePasswordKeyPackage(keywordValue));

        L2Package l2Package = L2Package.createFactorySetL2Package(l2Payload.toByteArray());
        byte[] key = BleProtocolStack.getInstance().sendL2Package(l2Package);
        boolean result = false;
        try {
            result = BleProtocolStack.getInstance().waitSendSuccess(key);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }

        return result;
    }
}
