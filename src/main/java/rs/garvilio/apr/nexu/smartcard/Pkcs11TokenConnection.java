/*
 * Holds an alias, a PKCS#11 library path and a slot index, all set once in the constructor; with
 * no setters they cannot change afterwards.
 */
package rs.garvilio.apr.nexu.smartcard;

public class Pkcs11TokenConnection {

    private String alias;
    private String pkcs11LibraryPath;
    private int slotIndex;

    public Pkcs11TokenConnection(String alias, String path, int slot) {
        this.alias=alias;
        this.pkcs11LibraryPath = path;
        this.slotIndex = slot;
    }


    public String getPkcs11LibraryPath() {
        return pkcs11LibraryPath;
    }

    public int getSlotIndex() {
        return slotIndex;
    }

    public String getAlias() {
        return alias;
    }
}
