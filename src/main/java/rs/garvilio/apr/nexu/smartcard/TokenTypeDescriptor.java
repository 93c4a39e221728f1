/*
 * Describes one authority's token type in flat form: it has the same id, alias and ATR list as
 * CertificateAuthorityToken, but a plain list of Pkcs11ConnectionInfo in place of the platform
 * tree. toPrettyString renders it as a multi-line text block.
 */
package rs.garvilio.apr.nexu.smartcard;

import java.util.ArrayList;
import java.util.List;

import rs.garvilio.apr.nexu.model.SerbianCertificationAuthority;
import rs.garvilio.apr.nexu.model.xml.Pkcs11ConnectionInfo;

public class TokenTypeDescriptor {

    private SerbianCertificationAuthority id;
    private String alias;
    private List<String> knownATRs;
    private List<Pkcs11ConnectionInfo> pkcs11TokenConnections;

    /**
     * Starts with an empty ATR list, so setKnownATRs and toPrettyString can use it without null
     * checks, while the connection list stays null until set.
     */
    public TokenTypeDescriptor(SerbianCertificationAuthority type, String alias) {
        this.id = type;
        this.alias = alias;
        this.knownATRs = new ArrayList<>();
    }

    public List<Pkcs11ConnectionInfo> getPkcs11TokenConnections() {
        return pkcs11TokenConnections;
    }

    public void setPkcs11TokenConnections(List<Pkcs11ConnectionInfo> pkcs11TokenConnections) {
        this.pkcs11TokenConnections = pkcs11TokenConnections;
    }


    public SerbianCertificationAuthority getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }

    public List<String> getKnownATRs() {
        return knownATRs;
    }

    /**
     * Appends rather than replaces: calling it with [A] and then [B] leaves [A, B], duplicates are
     * kept, and a null argument makes addAll throw NullPointerException.
     */
    public void setKnownATRs(List<String> knownATRs) {
        //add all new to old
        this.knownATRs.addAll(knownATRs);
    }

    @Override
    public String toString() {
        return this.getAlias();
    }

    public String toPrettyString() {
        StringBuilder sb = new StringBuilder();
        sb.append("-------- | ").append(id).append(" | --------\n");
        sb.append("|\tCA: \"").append(alias).append("\"\n");

        sb.append("|\tKnown ATR codes:\n");

        if (knownATRs.isEmpty())
            sb.append("|\t\tempty\n");
        else
            for (String atr : knownATRs)
                sb.append("|\t\t[").append(atr).append("]\n");


        sb.append("|\tPKCS11 Connection:\n");
        // The connection list may still be null because the constructor leaves it unset, so both
        // null and empty print the fallback line.
        if (pkcs11TokenConnections != null && !pkcs11TokenConnections.isEmpty())
            for (Pkcs11ConnectionInfo nxtC : pkcs11TokenConnections) {
                sb.append("|\t\t[").append(nxtC.getAlias()).append("]\n");
                sb.append("|\t\t|_Lib:\t [").append(nxtC.getLibPath()).append("]\n");
                sb.append("|\t\t|_Slot:\t [").append(nxtC.getSlot()).append("]\n");
            }
        else
            sb.append("|\t\tno pkcs11 connection for this platform\n");

        sb.append("----------------");

        return sb.toString();
    }
}
