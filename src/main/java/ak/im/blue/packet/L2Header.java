package ak.im.blue.packet;

/**
 * Two-byte L2 header: the command id, then version and reserved packed as nibbles into one byte.
 * The factory methods differ only in the command id; version and reserved start at 0.
 */
public class L2Header {

    // Command id
    private byte commandId;

    // Reserved
    private byte reserved;

    // Version
    private byte version;

    // Default value
    private static byte defaultValue = 0;

    /**
     *  Getter method for property <tt>commandId</tt>.
     *
     * @return property value of commandId
     */
    public byte getCommandId() {
        return commandId;
    }

    /**
     *  Setter method for property <tt>commandId</tt>.
     *
     * @param commandId value to be assigned to property commandId
     */
    public void setCommandId(byte commandId) {
        this.commandId = commandId;
    }

    /**
     *  Getter method for property <tt>reserved</tt>.
     *
     * @return property value of reserved
     */
    public byte getReserved() {
        return reserved;
    }

    /**
     *  Setter method for property <tt>reserved</tt>.
     *
     * @param reserved value to be assigned to property reserved
     */
    public void setReserved(byte reserved) {
        this.reserved = reserved;
    }

    /**
     *  Getter method for property <tt>version</tt>.
     *
     * @return property value of version
     */
    public byte getVersion() {
        return version;
    }

    /**
     *  Setter method for property <tt>version</tt>.
     *
     * @param version value to be assigned to property version
     */
    public void setVersion(byte version) {
        this.version = version;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append("L2Header [").append("commandId=").append(commandId).append(", reserved=")
                .append(reserved).append(", version=").append(version).append("]")
                .append(java.util.Arrays.toString(toByteArray()));

        return result.toString();
    }

    /**
     * 转化为一个字节数组
     *
     * @return
     */
    public byte[] toByteArray() {

        byte[] ret = new byte[2];

        // defaultValue is 0, so b2 starts with all bits clear before the nibbles are ORed in.
        byte b2 = defaultValue;

        ret[0] = commandId;

        // 先设置version
        b2 |= (version & 0xf) << 4;

        // 再设置reserved
        b2 |= (reserved & 0xf) << 0;

        // Byte 1 holds version in its high nibble and reserved in its low nibble. For example,
        // version 1 and reserved 2 give 0x12. Only the low four bits of each survive, so version
        // 0x13 is written as 3. L2Package.parseL2Package splits the byte the same way, so the two
        // must change together.
        ret[1] = b2;

        return ret;
    }

    /**
     * 创建认证包
     *
     * @return
     */
    public static L2Header createAuthenticationL2Header() {
        L2Header ret = new L2Header();
        // Command id 0 is also the default of a fresh L2Header, so a header made with new
        // L2Header() tests as an authentication header.
        ret.commandId = 0;
        ret.reserved = defaultValue;
        ret.version = defaultValue;
        return ret;
    }

    /**
     * 创建收到设备指令包
     *
     * @return
     */
    public static L2Header createDeviceInfoL2Header() {
        L2Header ret = new L2Header();
        ret.commandId = 16;
        ret.reserved = defaultValue;
        ret.version = defaultValue;
        return ret;
    }

    /**
     * 创建收到厂商设置指令包
     *
     * @return
     */
    public static L2Header createFactorySetL2Header() {
        L2Header ret = new L2Header();
        ret.commandId = 17;
        ret.reserved = defaultValue;
        ret.version = defaultValue;
        return ret;
    }

    /**
     * 创建参数配置指令包
     *
     * @return
     */
    public static L2Header createParameterConfigL2Header() {
        L2Header ret = new L2Header();
        ret.commandId = 32;
        ret.reserved = defaultValue;
        ret.version = defaultValue;
        return ret;
    }

    /**
     * 创建控制指令包
     *
     * @return
     */
    public static L2Header createControlL2Header() {
        L2Header ret = new L2Header();
        ret.commandId = 48;
        ret.reserved = defaultValue;
        ret.version = defaultValue;
        return ret;
    }

    /**
     * 创建反馈指令包
     *
     * @return
     */
    public static L2Header createFeedbackL2Header() {
        L2Header ret = new L2Header();
        ret.commandId = 49;
        ret.reserved = defaultValue;
        ret.version = defaultValue;
        return ret;
    }

    /**
     * 创建维护或者测试指令包
     *
     * @return
     */
    public static L2Header createMaintenanceOrTestL2Header() {
        L2Header ret = new L2Header();
        ret.commandId = 64;
        ret.reserved = defaultValue;
        ret.version = defaultValue;
        return ret;
    }

    /**
     * 创建固件升级指令包
     *
     * @return
     */
    public static L2Header createFirmwareUpdateL2Header() {
        L2Header ret = new L2Header();
        ret.commandId = 80;
        ret.reserved = defaultValue;
        ret.version = defaultValue;
        return ret;
    }

    /**
     * 创建透传指令包
     *
     * @return
     */
    public static L2Header createPassthroughL2Header() {
        L2Header ret = new L2Header();
        ret.commandId = 96;
        ret.reserved = defaultValue;
        ret.version = defaultValue;
        return ret;
    }

    /**
     * 创建MCU读写指令包
     *
     * @return
     */
    public static L2Header createMcuReadWriteL2Header() {
        L2Header ret = new L2Header();
        ret.commandId = 97;
        ret.reserved = defaultValue;
        ret.version = defaultValue;
        return ret;
    }

    /**
     * 创建APP通知包
     *
     * @return
     */
    public static L2Header createNotifyL2Header() {
        L2Header ret = new L2Header();
        ret.commandId = 98;
        ret.reserved = defaultValue;
        ret.version = defaultValue;
        return ret;
    }

    /**
     * 创建PING包
     *
     * @return
     */
    public static L2Header createPingL2Header() {
        L2Header ret = new L2Header();
        // 98 and 99 are both checked by isPingOrNotifyL2Header. Changing either id changes that
        // grouped check as well.
        ret.commandId = 99;
        ret.reserved = defaultValue;
        ret.version = defaultValue;
        return ret;
    }

    /**
     * 创建透传包
     *
     * @return
     */
    public static L2Header createAtPassthroughL2Header() {
        L2Header ret = new L2Header();
        ret.commandId = 112;
        ret.reserved = defaultValue;
        ret.version = defaultValue;
        return ret;
    }

    /**
     * 创建LOG重置包
     *
     * @return
     */
    public static L2Header createResetLogL2Header() {
        L2Header ret = new L2Header();
        ret.commandId = 113;
        ret.reserved = defaultValue;
        ret.version = defaultValue;
        return ret;
    }

    /**
     * 创建测试包
     *
     * @return
     */
    public static L2Header createTestL2Header() {
        L2Header ret = new L2Header();
        // 117 is the largest id here. Ids above 127 would need a cast to byte and would then
        // compare as negative values.
        ret.commandId = 117;
        ret.reserved = defaultValue;
        ret.version = defaultValue;
        return ret;
    }

    /**
     * 是否是认证包
     *
     * @param header
     * @return
     */
    public static boolean isAuthenticationL2Header(L2Header header) {
        // These checks compare only the command id and ignore version and reserved. The header
        // must be non-null.
        return header.commandId == 0;
    }

    /**
     * 是否是收到设备指令包
     *
     * @param header
     * @return
     */
    public static boolean isDeviceInfoL2Header(L2Header header) {
        return header.commandId == 16;
    }

    /**
     * 是否是参数配置指令包
     *
     * @param header
     * @return
     */
    public static boolean isParameterConfigL2Header(L2Header header) {
        return header.commandId == 32;
    }

    /**
     * 是否是控制指令包
     *
     * @param header
     * @return
     */
    public static boolean isControlL2Header(L2Header header) {
        return header.commandId == 48;
    }

    /**
     * 是否是反馈指令包
     *
     * @param header
     * @return
     */
    public static boolean isFeedbackL2Header(L2Header header) {
        return header.commandId == 49;
    }

    /**
     * 是否是维护或者测试指令包
     *
     * @param header
     * @return
     */
    public static boolean isMaintenanceOrTestL2Header(L2Header header) {
        return header.commandId == 64;
    }

    /**
     * 是否是固件升级指令包
     *
     * @param header
     * @return
     */
    public static boolean isFirmwareUpdateL2Header(L2Header header) {
        return header.commandId == 80;
    }

    /**
     * 是否是透传指令包
     *
     * @param header
     * @return
     */
    public static boolean isPassthroughL2Header(L2Header header) {
        return header.commandId == 96;
    }

    /**
     * 是否是通知指令包
     *
     * @param header
     * @return
     */
    public static boolean isNotifyL2Header(L2Header header) {
        return header.commandId == 98;
    }

    /**
     * 是否是ping指令包
     *
     * @param header
     * @return
     */
    public static boolean isPingL2Header(L2Header header) {
        return header.commandId == 99;
    }

    /**
     * 是否是ping或者通知指令包
     *
     * @param header
     * @return
     */
    public static boolean isPingOrNotifyL2Header(L2Header header) {
        return isPingL2Header(header) || isNotifyL2Header(header);
    }

    /**
     * 是否是LOG重置指令包
     *
     * @param header
     * @return
     */
    public static boolean isResetLogL2Header(L2Header header) {
        return header.getCommandId() == 113;
    }

}
