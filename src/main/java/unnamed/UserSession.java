/*
 * Keeps one user id across runs as the first record of the store "_somaSession", eight bytes
 * written by DataOutputStream.writeLong. restore reads the id back, or returns null when nothing
 * is saved. save adds the record the first time and overwrites it after that. Both methods create
 * the store if it is absent and close it in finally, even when reading or writing fails.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class UserSession {

    public long userId;

    public UserSession(long userId) {
        this.userId = userId;
    }

    public static UserSession restore() throws IOException, RecordStoreException {
        RecordStore recordStore = RecordStore.openRecordStore("_somaSession", true);
        try {
            if (recordStore.getNumRecords() == 0) {
                return null;
            }
            byte[] bytes = recordStore.getRecord(1);
            // Reads only the first eight bytes; a shorter record throws EOFException, which is an
            // IOException.
            return new UserSession(new DataInputStream(new ByteArrayInputStream(bytes)).readLong());
        } finally {
            recordStore.closeRecordStore();
        }
    }

    public final void save() throws IOException, RecordStoreException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeLong(userId);
        byte[] bytes = baos.toByteArray();
        dos.close();

        RecordStore recordStore = RecordStore.openRecordStore("_somaSession", true);
        try {
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(bytes, 0, bytes.length);
            } else {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            }
        } finally {
            recordStore.closeRecordStore();
        }
    }
}
