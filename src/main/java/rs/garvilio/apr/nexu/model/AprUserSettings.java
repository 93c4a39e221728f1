/*
 * Holds per-authority token settings that JAXB reads from and writes to a user-settings XML
 * document, where each authority owns a list of custom PKCS#11 connections. addTokenConnection
 * creates or replaces entries and raises a dirty flag that is kept out of the XML; callers read it
 * through isDirty and clear it with setDirty. The base save always throws
 * UnsupportedOperationException, so saving needs an override.
 */
package rs.garvilio.apr.nexu.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import rs.garvilio.apr.nexu.model.xml.Pkcs11ConnectionInfo;

@XmlRootElement(name = "user-settings")
@XmlAccessorType(XmlAccessType.FIELD)
public class AprUserSettings {
    
    /**
     * Marked transient so the flag never appears in the XML; it records in-memory changes made
     * through addTokenConnection.
     */
    @XmlTransient
    private boolean dirty = false;
    
    /**
     * Written as a token-list element wrapping one token element per entry; if nothing sets it, it
     * stays null until addTokenConnection creates it.
     */
    @XmlElementWrapper(name = "token-list")
    @XmlElement(name = "token")
    private List<UserTokenSettings> tokenList;

    public List<UserTokenSettings> getTokenList() {
        return tokenList;
    }
    
    public void setTokenList(List<UserTokenSettings> tokenList) {
        this.tokenList = tokenList;
    }
    
    public void save() {
        throw new UnsupportedOperationException("Save is unsupported in base user settings object.");
    }

    /**
     * Returns the list of the first entry whose id matches by identity, which is sound for enum
     * constants. Null means there is no token list, no matching authority, or a matching entry
     * with no list. The returned list is the stored one, so changes to it alter these settings.
     */
    public List<Pkcs11ConnectionInfo> getCustomConnectionList(SerbianCertificationAuthority id) {
        if (this.tokenList != null) {
            for (UserTokenSettings nextSet : this.tokenList) {
                if (nextSet.getId() == id) {
                    return nextSet.getCustomConnectinList();
                }
            }
        }
        return null;
    }
    
    
    /**
     * Replaces a connection with the same alias under the matching authority, otherwise appends
     * it; if no entry exists for the authority, a new entry holding only this connection is added.
     * Either way dirty becomes true. Example: MUP holds aliases [a, b]; adding alias b replaces
     * index 1, adding c gives [a, b, c].
     */
    public void addTokenConnection(SerbianCertificationAuthority id, Pkcs11ConnectionInfo newPkcs) {
        if (this.tokenList == null) {
            this.tokenList = new ArrayList<UserTokenSettings>();
        }
        boolean addNew = true;
        for(UserTokenSettings nextToken : this.tokenList) {
            if (nextToken.getId() == id) {
                if (nextToken.getCustomConnectinList() == null) {
                    nextToken.setCustomConnectinList(new ArrayList<Pkcs11ConnectionInfo>());
                }
                List<Pkcs11ConnectionInfo> connections = nextToken.getCustomConnectinList();
                for (int i = 0; i < connections.size(); i++) {
                    if (connections.get(i).getAlias().equals(newPkcs.getAlias())) {
                        connections.set(i, newPkcs);
                        addNew = false;
                        break;
                    }
                }
                if (addNew) {
                    nextToken.getCustomConnectinList().add(newPkcs);
                }
                // Cleared after the matching entry is handled so the block below does not add a
                // second entry for the same authority.
                addNew = false;
                this.dirty = true;
                break;
            }
        }
        if (addNew) {
            UserTokenSettings newSet = new UserTokenSettings(id);
            newSet.setCustomConnectinList(new ArrayList<Pkcs11ConnectionInfo> ());
            newSet.getCustomConnectinList().add(newPkcs);
            this.tokenList.add(newSet);
            this.dirty = true;
        }
    }
    
    @XmlTransient
    public boolean isDirty() {
        return dirty;
    }
    
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
    
    
    /**
     * One authority's settings; propOrder writes id before the custom-pkcs-list wrapper in the
     * XML.
     */
    @XmlRootElement(name = "token")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(propOrder = {"id", "customConnectinList"})
    public static class UserTokenSettings {
        
        // Required in the schema sense and written as the CA_ID enum text.
        @XmlElement(required = true)
        private SerbianCertificationAuthority id;
        
        @XmlElementWrapper(name = "custom-pkcs-list" , required = false)
        @XmlElement(name = "pkcs11" , required = false)
        private List<Pkcs11ConnectionInfo> customConnectinList;

        public UserTokenSettings() {
            // For JAXB
        }
        
        public UserTokenSettings(SerbianCertificationAuthority id) {
            this.id = id;
        }
        
        public SerbianCertificationAuthority getId() {
            return id;
        }

        public void setId(SerbianCertificationAuthority id) {
            this.id = id;
        }

        public List<Pkcs11ConnectionInfo> getCustomConnectinList() {
            return customConnectinList;
        }

        public void setCustomConnectinList(List<Pkcs11ConnectionInfo> customConnectinList) {
            this.customConnectinList = customConnectinList;
        }
        
         
    }

}
