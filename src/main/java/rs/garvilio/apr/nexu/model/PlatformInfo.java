/*
 * Captures the operating system name, version and architecture of the running JVM from system
 * properties, plus the OS family and architecture enums derived from them, and renders them as one
 * descriptive line. generatePlatformInfo is the factory that fills every field; the bare
 * constructor leaves all of them null.
 */
package rs.garvilio.apr.nexu.model;

public class PlatformInfo {
    
    private String archName;
    private OSArch osArch;
    private String osName;
    private String osVersion;
    private OSFamily osFamily;
    
    /**
     * Stores both the raw os.name and os.arch strings and the results of OSFamily.forOSName and
     * OSArch.forOSArch, so toString can show each raw text beside its classification.
     */
    public static PlatformInfo generatePlatformInfo() {
        PlatformInfo info = new PlatformInfo();
        String os = System.getProperty("os.name");
        info.setOsName(os);
        info.setOsFamily(OSFamily.forOSName(os));
        String arch = System.getProperty("os.arch");
        info.setArchName(arch);
        info.setOsArch(OSArch.forOSArch(arch));
        info.setOsVersion(System.getProperty("os.version"));
        return info;
    }
    
    /**
     * Produces text of the form Detected Platform: { [OS Name: '...'] [OS Family: '...'] ... };
     * any unset field prints as null.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder("Detected Platform: ");
        sb.append("{ [").append("OS Name: '").append(this.osName).append("']");
        sb.append(" [").append("OS Family: '").append(this.osFamily).append("']");
        sb.append(" [").append("OS Arch Name: '").append(this.archName).append("']");
        sb.append(" [").append("OS Arch: '").append(this.osArch).append("']");
        sb.append(" [").append("OS Version: '").append(this.osVersion).append("']").append(" }");
        return sb.toString();
    }

    public String getArchName() {
        return archName;
    }

    public void setArchName(String archName) {
        this.archName = archName;
    }

    public OSArch getOsArch() {
        return osArch;
    }

    public void setOsArch(OSArch osArch) {
        this.osArch = osArch;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public OSFamily getOsFamily() {
        return osFamily;
    }

    public void setOsFamily(OSFamily osFamily) {
        this.osFamily = osFamily;
    }

}
