// Replacement of the outside PDF SDK (com.soldebex) for this build: the standard password
// security handler, handed to Apache PDFBox as a protection policy when the document is saved.
package com.soldebex.sdf;

import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

import java.util.UUID;

public class SecurityHandler {
    private String userPassword = "";
    /** The P entry of the encryption dictionary; -4 grants every permission. */
    private int permissions = -4;

    public SecurityHandler() {
    }

    /** Sets the password that opens the document (the user password). */
    public void e(String password) {
        userPassword = password == null ? "" : password;
    }

    /**
     * Grants or withdraws one permission, numbered as the bit positions of the PDF P entry
     * (3 print, 4 modify, 5 copy text, 6 annotate, 9 fill forms, 10 accessibility, 11 assemble,
     * 12 faithful print).
     */
    public void setPermission(int permission, boolean value) {
        int bit = 1 << (permission - 1);
        permissions = value ? permissions | bit : permissions & ~bit;
    }

    /** The owner password is random, so the permissions bind every reader that opens it. */
    public StandardProtectionPolicy toPolicy() {
        StandardProtectionPolicy policy = new StandardProtectionPolicy(UUID.randomUUID().toString(),
                userPassword, new AccessPermission(permissions));
        policy.setEncryptionKeyLength(128);
        return policy;
    }
}
