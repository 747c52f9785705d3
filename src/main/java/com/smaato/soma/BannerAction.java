/*
 * Holds what happens when a banner is activated: an action type (one of the string constants
 * below), an accounting mode, a target and a source. It writes and reads these as a versioned
 * record through Storable. BannerDescription embeds this record in its own, so the field order in
 * write and read is part of that record's layout.
 */
package com.smaato.soma;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.Storable;

public class BannerAction implements Storable {
    public static final String
            ACTION_LINK       = "LINK",
            ACTION_CALL       = "CALL",
            ACTION_SMS        = "SMS",
            ACTION_EMAIL      = "EMAIL",
            ACTION_FULLSCREEN = "FULL",
            ACTION_JUMP       = "JUMP";

    private String accounting, target, source;
    private boolean storeUsageLocally;
    private String type;

    public BannerAction(String type, String accounting, String target, String source) {
        this.type = type;
        this.accounting = accounting;
        // Null target and source become empty strings, so write never passes them to writeUTF as
        // null; type and accounting are kept as given.
        this.target = target == null ? "" : target;
        this.source = source == null ? "" : source;
        // Only the exact accounting value "local" turns on local usage storage; null or any other
        // value leaves it false. read derives the flag the same way instead of storing it.
        this.storeUsageLocally = "local".equals(accounting);
    }

    public BannerAction() {}


    public String getAccounting() {
        return accounting;
    }

    public String getSource() {
        return source;
    }

    public boolean isStoreUsageLocally() {
        return storeUsageLocally;
    }

    public String getTarget() {
        return target;
    }

    public String getType() {
        return type;
    }

    public void read(DataInputStream dis) throws IOException {
        int version;
        // A version above 0 only prints a warning; the four strings are still read in the
        // version-0 layout.
        if ((version = dis.readInt()) > 0) {
            System.err.println("Newer version detected: " + version);
        }

        this.type = dis.readUTF();
        this.accounting = dis.readUTF();
        this.target = dis.readUTF();
        this.source = dis.readUTF();
        this.storeUsageLocally = "local".equals(this.accounting);
    }

    /**
     * Writes version 0, then the four strings in the order read expects them.
     */
    public void write(DataOutputStream dos) throws IOException {
        dos.writeInt(0);  // version

        dos.writeUTF(this.type);
        dos.writeUTF(this.accounting);
        dos.writeUTF(this.target);
        dos.writeUTF(this.source);
    }
}
