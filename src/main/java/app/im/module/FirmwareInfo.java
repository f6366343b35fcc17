/*
 * Mutable holder for a firmware image: two MD5 byte arrays, a type, a file path and a version
 * string.
 */
package app.im.module;

/**
 *
 * 固件信息
 */
public class FirmwareInfo {

    /**
     * The setters and getters assign and return the array reference directly, so later changes to
     * the caller's array show up here.
     */
    private byte[] md5A;
    private byte[] md5B;
    private String type;
    private String filePath;
    private String version;

    public byte[] getMd5A() {
        return md5A;
    }

    public void setMd5A(byte[] md5a) {
        md5A = md5a;
    }

    public byte[] getMd5B() {
        return md5B;
    }

    public void setMd5B(byte[] md5b) {
        md5B = md5b;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // The arrays print as their type and identity hash, not their bytes, because string
        // concatenation uses Object.toString.
        return "FirmwareInfo [md5A=" + md5A + ", md5B="
                + md5B + ", type=" + type + ", filePath="
                + filePath + ", version=" + version + "]";
    }

}
