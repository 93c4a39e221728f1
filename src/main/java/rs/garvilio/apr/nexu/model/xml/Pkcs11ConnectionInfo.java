/*
 * Describes one PKCS#11 access point: library path, slot number, optional alias and optional
 * architecture. With no root element it is only read nested, as pkcs11 children of a
 * TokenConnectionInfo.
 */
package rs.garvilio.apr.nexu.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import rs.garvilio.apr.nexu.model.OSArch;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pkcs11",propOrder = {"alias","libPath","slot"})
public class Pkcs11ConnectionInfo {

    // Read from an arch attribute on the pkcs11 element rather than from a child element, and left
    // null when absent.
    @XmlAttribute(required = false)
    private OSArch arch;

    @XmlElement
    private String alias;

    @XmlElement(name = "lib",required = true,nillable = false)
    private String libPath;

    // Primitive int, so a missing slot element leaves 0 rather than null.
    @XmlElement(name = "slot",required = true,nillable = false)
    private int slot;


    public OSArch getArch() {
        return arch;
    }

    public void setArch(OSArch arch) {
        this.arch = arch;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getLibPath() {
        return libPath;
    }

    public void setLibPath(String libPath) {
        this.libPath = libPath;
    }

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    // Omits alias and arch: for libPath lib.so and slot 1 it gives "path: lib.so slot: 1".
    @Override
    public String toString() {
        return "path: "+this.libPath+" slot: "+this.slot;
    }
}
