package ak.im.blue.packet;

import app.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * One entry of an L2 payload: the key byte, the KeyHeader (value length), then the value bytes.
 * Key ids are counted per L2 command; the access token (and the challenge of the authentication
 * command) use ids below 16, so they never clash with the keys they are sent with.
 */
public class KeyPackage {

    // 认证 (L2 command 0), 所有命令共用
    // 认证挑战, 设备以 key 2 应答
    private static final byte KEY_CHALLENGE = 1;
    // 访问令牌, 随每个命令发送
    private static final byte KEY_ACCESS_TOKEN = 3;

    // 查看设备信息 (L2 command 16)
    // 查看信息和状态
    private static final byte KEY_LOOK_INFO_AND_STATE = 16;
    // 查看电量, 设备以同一 key 应答
    private static final byte KEY_BATTERY_LEVEL = 50;

    // 厂商设置 (L2 command 17)
    // 设置序列号
    private static final byte KEY_SN_SET = 16;
    // 设置企业密码
    private static final byte KEY_ENTERPRISE_PASSWORD = 17;

    // 参数配置 (L2 command 32)
    // 查看配置, 设备以 key 32, 33, 34 应答
    private static final byte KEY_LOOKUP_CONFIG = 16;
    // 设备名称
    private static final byte KEY_DEVICE_NAME_CONFIG = 32;
    // 低电量警告值
    private static final byte KEY_LOW_BATTERY_WARNING_LIMIT = 33;
    // 按键声音开关
    private static final byte KEY_KEY_SOUND_SWITCH = 34;
    // 蓝牙名称
    private static final byte KEY_BLE_NAME_CONFIG = 35;
    // 延时
    private static final byte KEY_TIME_DELAY = 36;

    // 控制 (L2 command 48)
    // 停止控制
    private static final byte KEY_STOP_CONTROL = 16;
    // 同时控制
    private static final byte KEY_SAME_TIME_CONTROL = 17;
    // 蓝灯显示模式
    private static final byte KEY_BLUE_LIGHT_DISPLAY_MODE = 32;
    // 红灯显示模式
    private static final byte KEY_RED_LIGHT_DISPLAY_MODE = 33;
    // 绿灯显示模式
    private static final byte KEY_GREEN_LIGHT_DISPLAY_MODE = 34;
    // 蜂鸣器工作模式
    private static final byte KEY_BUZZER_WORK_MODE = 48;

    // 维护或者测试 (L2 command 64)
    // 开始收集LOG
    private static final byte KEY_START_LOG_COLLECT = 16;
    // 停止收集LOG, 设备以 key 18 发送LOG
    private static final byte KEY_STOP_LOG_COLLECT = 17;

    // 固件升级 (L2 command 80)
    // 固件信息
    private static final byte KEY_FIRMWARE_INFO = 16;
    // 写文件块, 设备以 key 33 应答
    private static final byte KEY_WRITE_FILE_BLOCK = 32;
    // 运行, 设备以 key 48 与 50 应答
    private static final byte KEY_RUN_BLOCK = 48;
    // 开始升级
    private static final byte KEY_START_UPDATE = 49;

    // 透传 (L2 command 96), MCU读写 (97), AT透传 (112), LOG重置 (113): 设备以 key 32 应答
    // 透传命令帧
    private static final byte KEY_PASSTHROUGH_COMMAND_FRAME = 16;
    // MCU读写请求
    private static final byte KEY_READ_WRITE_MCU_REQUEST = 16;
    // AT指令
    private static final byte KEY_PASSTHROUGH_AT_INSTRUCTION = 16;
    // 查询重置LOG
    private static final byte KEY_QUERY_RESET_LOG = 16;

    // key
    private byte key;

    // 包头
    private KeyHeader header;

    // 数据
    private byte[] keyValue;

    public byte getKey() {
        return key;
    }

    public void setKey(byte key) {
        this.key = key;
    }

    public KeyHeader getHeader() {
        return header;
    }

    public void setHeader(KeyHeader header) {
        this.header = header;
    }

    public byte[] getKeyValue() {
        return keyValue;
    }

    public void setKeyValue(byte[] keyValue) {
        this.keyValue = keyValue;
    }

    /**
     * 转化为一个字节数组: key, 包头, 数据
     *
     * @return
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(key);
        try {
            KeyHeader h = header != null ? header : KeyHeader.createKeyHeader(keyValue == null ? 0 : keyValue.length);
            out.write(h.toByteArray());
            if (keyValue != null) {
                out.write(keyValue);
            }
        } catch (IOException e) {
            Logger.e("KeyPackage", e.getMessage());
        }
        return out.toByteArray();
    }

    /**
     * 数据是否为空
     *
     * @param keyPackage
     * @return
     */
    public static boolean isKeyPackageValueNull(KeyPackage keyPackage) {
        return keyPackage == null || keyPackage.keyValue == null || keyPackage.keyValue.length == 0;
    }

    /**
     * 创建key包
     *
     * @param key
     * @param value 可为null
     * @return
     */
    private static KeyPackage createKeyPackage(byte key, byte[] value) {
        KeyPackage ret = new KeyPackage();
        ret.key = key;
        ret.keyValue = value == null ? new byte[0] : value;
        ret.header = KeyHeader.createKeyHeader(ret.keyValue.length);
        return ret;
    }

    /**
     * 创建认证挑战包
     */
    public static KeyPackage createChallengeKeyPackage(byte[] value) {
        return createKeyPackage(KEY_CHALLENGE, value);
    }

    /**
     * 创建访问令牌包
     */
    public static KeyPackage createAccessTokenKeyPackage(byte[] value) {
        return createKeyPackage(KEY_ACCESS_TOKEN, value);
    }

    /**
     * 创建查看信息和状态包
     */
    public static KeyPackage createLookInfoAndStateKeyPackage() {
        return createKeyPackage(KEY_LOOK_INFO_AND_STATE, null);
    }

    /**
     * 创建查看电量包
     */
    public static KeyPackage createBatteryLevelKeyPackage() {
        return createKeyPackage(KEY_BATTERY_LEVEL, null);
    }

    /**
     * 创建设置序列号包
     */
    public static KeyPackage createSNSetKeyPackage(byte[] value) {
        return createKeyPackage(KEY_SN_SET, value);
    }

    /**
     * 创建设置企业密码包
     */
    public static KeyPackage createEnterprisePasswordKeyPackage(byte[] value) {
        return createKeyPackage(KEY_ENTERPRISE_PASSWORD, value);
    }

    /**
     * 创建查看配置包
     */
    public static KeyPackage createLookupConfigKeyPackage() {
        return createKeyPackage(KEY_LOOKUP_CONFIG, null);
    }

    /**
     * 创建设备名称包
     */
    public static KeyPackage createDeviceNameConfigKeyPackage(byte[] value) {
        return createKeyPackage(KEY_DEVICE_NAME_CONFIG, value);
    }

    /**
     * 创建低电量警告值包
     */
    public static KeyPackage createLowBatteryWarningLimitKeyPackage(byte[] value) {
        return createKeyPackage(KEY_LOW_BATTERY_WARNING_LIMIT, value);
    }

    /**
     * 创建按键声音开关包
     */
    public static KeyPackage createKeySoundSwitchKeyPackage(byte[] value) {
        return createKeyPackage(KEY_KEY_SOUND_SWITCH, value);
    }

    /**
     * 创建蓝牙名称包
     */
    public static KeyPackage createBleNameConfigKeyPackage(byte[] value) {
        return createKeyPackage(KEY_BLE_NAME_CONFIG, value);
    }

    /**
     * 创建延时包
     */
    public static KeyPackage createTimeDelayKeyPackage(byte[] value) {
        return createKeyPackage(KEY_TIME_DELAY, value);
    }

    /**
     * 创建停止控制包
     */
    public static KeyPackage createStopControlKeyPackage() {
        return createKeyPackage(KEY_STOP_CONTROL, null);
    }

    /**
     * 创建同时控制包
     */
    public static KeyPackage createSameTimeControlKeyPackage() {
        return createKeyPackage(KEY_SAME_TIME_CONTROL, null);
    }

    /**
     * 创建蓝灯显示模式包
     */
    public static KeyPackage createBlueLightDisplayModeKeyPackage(byte[] value) {
        return createKeyPackage(KEY_BLUE_LIGHT_DISPLAY_MODE, value);
    }

    /**
     * 创建红灯显示模式包
     */
    public static KeyPackage createRedLightDisplayModeKeyPackage(byte[] value) {
        return createKeyPackage(KEY_RED_LIGHT_DISPLAY_MODE, value);
    }

    /**
     * 创建绿灯显示模式包
     */
    public static KeyPackage createGreenLightDisplayModeKeyPackage(byte[] value) {
        return createKeyPackage(KEY_GREEN_LIGHT_DISPLAY_MODE, value);
    }

    /**
     * 创建蜂鸣器工作模式包
     */
    public static KeyPackage createBuzzerWorkModeKeyPackage(byte[] value) {
        return createKeyPackage(KEY_BUZZER_WORK_MODE, value);
    }

    /**
     * 创建开始收集LOG包
     */
    public static KeyPackage createStartLogCollectKeyPackage(byte[] value) {
        return createKeyPackage(KEY_START_LOG_COLLECT, value);
    }

    /**
     * 创建停止收集LOG包
     */
    public static KeyPackage createStopLogCollectKeyPackage() {
        return createKeyPackage(KEY_STOP_LOG_COLLECT, null);
    }

    /**
     * 创建固件信息包
     */
    public static KeyPackage createFirmwareInfoKeyPackage(byte[] value) {
        return createKeyPackage(KEY_FIRMWARE_INFO, value);
    }

    /**
     * 创建写文件块包
     */
    public static KeyPackage createWriteFileBlockKeyPackage(byte[] value) {
        return createKeyPackage(KEY_WRITE_FILE_BLOCK, value);
    }

    /**
     * 创建运行包
     */
    public static KeyPackage createRunBlockKeyPackage() {
        return createKeyPackage(KEY_RUN_BLOCK, null);
    }

    /**
     * 创建开始升级包
     */
    public static KeyPackage createStartUpdateKeyPackage(byte[] value) {
        return createKeyPackage(KEY_START_UPDATE, value);
    }

    /**
     * 创建透传命令帧包
     */
    public static KeyPackage createPassthroughCommandFrameKeyPackage(byte[] value) {
        return createKeyPackage(KEY_PASSTHROUGH_COMMAND_FRAME, value);
    }

    /**
     * 创建MCU读写请求包
     */
    public static KeyPackage createReadWriteMcuRequestKeyPackage(byte[] value) {
        return createKeyPackage(KEY_READ_WRITE_MCU_REQUEST, value);
    }

    /**
     * 创建AT指令包
     */
    public static KeyPackage createPassthroughATInstructionKeyPackage(byte[] value) {
        return createKeyPackage(KEY_PASSTHROUGH_AT_INSTRUCTION, value);
    }

    /**
     * 创建查询重置LOG包
     */
    public static KeyPackage createQueryResetLogKeyPackage() {
        return createKeyPackage(KEY_QUERY_RESET_LOG, null);
    }
}
