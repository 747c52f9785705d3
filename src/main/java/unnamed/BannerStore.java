/*
 * Keeps the cached banners in memory and mirrors them in two record stores: one holds each
 * serialized BannerDescription and the other its image bytes, linked by the description's
 * dataRecordSetId. The constructor loads everything once. save adds a new banner, reusing the slot
 * and both records of an inactive banner when there is one, or rewrites an existing description.
 * countActive, nextBanner and snapshot all work on the in-memory Vector, with activity decided by
 * remaining views and the start and end times. nextBanner keeps a rotating position, so successive
 * calls cycle through the active banners.
 */
package unnamed;

import com.smaato.soma.BannerDescription;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BannerStore {

    private final Vector banners;
    /**
     * Index of the banner last returned by nextBanner; -1 makes the first search start at index 0.
     */
    private int currentIndex = -1;

    public BannerStore() {
        banners = new Vector();

        RecordStore recordStore = null, dataStore = null;
        try {
            // Stores are opened without creating them, so on a first run the open fails, the
            // failure is only printed and the store starts empty.
            recordStore = RecordStore.openRecordStore("_somaBanners", false);
            dataStore = RecordStore.openRecordStore("_somaData", false);

            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            while (recordEnumeration.hasNextElement()) {
                int recordSetId = recordEnumeration.nextRecordId();
                byte[] bytes = recordStore.getRecord(recordSetId);

                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
                BannerDescription bannerDescription = new BannerDescription();
                bannerDescription.read(dis);
                // The record id is the storage key and is not part of the serialized description,
                // so it is attached after reading.
                bannerDescription.setRecordSetId(recordSetId);
                // Descriptions that never got an image record are skipped; the others carry their
                // image decoded into an Image, which later saves rely on.
                if (bannerDescription.getDataRecordSetId() != -1) {
                    byte[] data = dataStore.getRecord(bannerDescription.getDataRecordSetId());
                    bannerDescription.setData(Image.createImage(data, 0, data.length));
                    banners.addElement(bannerDescription);
                }
            }
        } catch (Exception e) {
            System.out.println("Unable to load banners: " + e);
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e1) {
                }
            }
            if (dataStore != null) {
                try {
                    dataStore.closeRecordStore();
                } catch (RecordStoreException e1) {
                }
            }
        }
    }


    /**
     * For a banner whose recordSetId is -1, data must still hold the downloaded image bytes,
     * because they are cast to byte[] and written to the data store; afterwards data is replaced
     * by the decoded Image. For a banner that already has a record, only the description is
     * rewritten.
     */
    public final void save(BannerDescription desc) throws IOException {
        RecordStore recordStore = null, dataStore = null;
        try {
            recordStore = RecordStore.openRecordStore("_somaBanners", true);

            if (desc.getRecordSetId() == -1) {
                // ok, this is a new banner;
                // we need to check whether we can reuse entries which might be reused

                dataStore = RecordStore.openRecordStore("_somaData", true);
                long now = System.currentTimeMillis();
                BannerDescription bannerDescription;
                // Only the first inactive banner found is replaced; e.g. with banners [active,
                // expired, expired] the new one takes index 1 and both of that banner's record
                // ids.
                for (int i = 0; i < banners.size(); ++i) {
                    bannerDescription = (BannerDescription) banners.elementAt(i);
                    if (!isActive(bannerDescription, now)) {
                        // reuse this entry by simply overwriting its contents
                        desc.setRecordSetId(bannerDescription.getRecordSetId());
                        desc.setDataRecordSetId(bannerDescription.getDataRecordSetId());
                        banners.setElementAt(desc, i);  // overwrite with new banner
                        break;  // for-loop over all banners
                    }
                }

                byte[] bytes = (byte[]) desc.getData();
                if (desc.getRecordSetId() == -1) {
                    // we could not reuse existing entries, thus we need to create a new one

                    desc.setRecordSetId(recordStore.addRecord(null, 0, 0));
                    desc.setDataRecordSetId(dataStore.addRecord(bytes, 0, bytes.length));

                    banners.addElement(desc);
                } else {
                    // just need to overwrite the existing entry

                    dataStore.setRecord(desc.getDataRecordSetId(), bytes, 0, bytes.length);
                }

                desc.setData(Image.createImage(bytes, 0, bytes.length));
            }

            // the description is written once its record ids are known
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            desc.write(dos);
            byte[] bytes = baos.toByteArray();
            dos.close();

            // New and existing banners both end here, overwriting the description record under its
            // id.
            recordStore.setRecord(desc.getRecordSetId(), bytes, 0, bytes.length);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            System.out.println("Unable to save banner description " + e);

            // Non-I/O failures, such as record store errors, are rethrown as IOException, so
            // callers handle only one type.
            throw new IOException(e.toString());
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e1) {
                }
            }
            if (dataStore != null) {
                try {
                    dataStore.closeRecordStore();
                } catch (RecordStoreException e1) {
                }
            }
        }
    }

    public final int countActive() {
        int result = 0;
        BannerDescription bannerDescription;
        long now = System.currentTimeMillis();
        for (int i = 0; i < banners.size(); ++i) {
            bannerDescription = (BannerDescription) banners.elementAt(i);
            if (isActive(bannerDescription, now)) {
                ++result;
            }
        }
        return result;
    }

    private static boolean isActive(BannerDescription desc, long now) {
        // Active means at least one view left and now inside the inclusive window; e.g. start 1000
        // and end 2000 is active at both 1000 and 2000 but not at 2001.
        return (desc.getRemainingViews() > 0 && desc.getEndTime() >= now && desc.getStartTime() <= now);
    }

    /**
     * Round-robin: the search starts right after the last returned banner and wraps once around
     * the Vector. E.g. with 3 banners and currentIndex 2 it checks 0, 1 and 2, and returns null if
     * none is active, leaving currentIndex unchanged.
     */
    public final BannerDescription nextBanner() {
        if (banners.size() == 0) {
            return null;
        }

        BannerDescription result;
        long now = System.currentTimeMillis();
        int startIndex = currentIndex + 1;
        if (startIndex >= banners.size()) {
            startIndex = 0;
        }
        // walk once around all banners, starting after the last one shown
        int i = startIndex;
        while (true) {
            result = (BannerDescription) banners.elementAt(i);
            if (isActive(result, now)) {
                currentIndex = i;
                return result;
            }
            i++;
            if (i >= banners.size()) {
                i = 0;
            }
            if (i == startIndex) {
                return null;  // not found
            }
        }
    }

    /**
     * The array holds the same description objects as the store, so changes made through it affect
     * the cached banners, though they still need save to persist.
     */
    public final BannerDescription[] snapshot() {
        BannerDescription[] result = new BannerDescription[banners.size()];
        banners.copyInto(result);
        return result;
    }
}
