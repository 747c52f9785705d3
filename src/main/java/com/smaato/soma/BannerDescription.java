/*
 * Describes one cached banner: its identity, caching flag, log id, validity window, view limits
 * and action, plus the record ids under which BannerStore keeps it. The view counters drive
 * accounting: remainingViews falls by one per display, and reportedViews holds how many views the
 * server already knows about. The data field carries the raw image bytes until the first save and
 * the decoded Image afterwards. Records are written as version 1, and version 0 records are still
 * read, leaving reportedViews at 0.
 */
package com.smaato.soma;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.Storable;

public class BannerDescription implements Storable {

    private long id, startTime, endTime;
    private String type;
    private boolean canBeCached;
    private String logId;
    private int maxViews, remainingViews, reportedViews;
    private BannerAction action;
    /**
     * -1 means no record has been assigned yet. recordSetId is never serialized and is set by the
     * store after loading, while dataRecordSetId is written and read with the description.
     */
    private int recordSetId = -1, dataRecordSetId = -1;
    private Object data;
    private boolean dirty;

    public BannerDescription(long id, String type, boolean canBeCached, String logId, long startTime, long endTime, int maxViews, BannerAction action) {
        this.id = id;
        this.type = type;
        this.canBeCached = canBeCached;
        this.logId = logId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.maxViews = maxViews;
        // A new banner starts with all of its allowed views remaining and none reported.
        this.remainingViews = maxViews;
        this.action = action;
    }

    public BannerDescription() {}

    public void read(DataInputStream dis) throws IOException {
        int version;
        // A newer version only triggers a message; reading continues with the version-1 layout.
        if ((version = dis.readInt()) > 1) {
            System.out.println("version too new: " + version);
        }

        id = dis.readLong();
        type = dis.readUTF();
        canBeCached = dis.readBoolean();
        logId = dis.readUTF();
        startTime = dis.readLong();
        endTime = dis.readLong();
        maxViews = dis.readInt();
        remainingViews = dis.readInt();

        // The nested action record follows the view counters directly and carries its own version
        // int.
        action = new BannerAction();
        action.read(dis);

        dataRecordSetId = dis.readInt();
        // Only version 1 and later carry reportedViews; for a version-0 record it keeps its
        // previous value, which is 0 on a fresh instance.
        if (version > 0) {
            reportedViews = dis.readInt();
        }
    }

    public void write(DataOutputStream dos) throws IOException {
        // The field order here must match read exactly; action must be non-null because its write
        // is called unconditionally.
        dos.writeInt(1);  // version

        dos.writeLong(id);
        dos.writeUTF(type);
        dos.writeBoolean(canBeCached);
        dos.writeUTF(logId);
        dos.writeLong(startTime);
        dos.writeLong(endTime);
        dos.writeInt(maxViews);
        dos.writeInt(remainingViews);
        action.write(dos);
        dos.writeInt(dataRecordSetId);
        dos.writeInt(reportedViews);
    }

    public int getRecordSetId() {
        return recordSetId;
    }

    public void setRecordSetId(int recordSetId) {
        this.recordSetId = recordSetId;
    }

    public int getDataRecordSetId() {
        return dataRecordSetId;
    }

    public void setDataRecordSetId(int dataRecordSetId) {
        this.dataRecordSetId = dataRecordSetId;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public BannerAction getAction() {
        return action;
    }

    public boolean isCanBeCached() {
        return canBeCached;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getId() {
        return id;
    }

    public String getLogId() {
        return logId;
    }

    public int getMaxViews() {
        return maxViews;
    }

    public int getRemainingViews() {
        return remainingViews;
    }

    public int getReportedViews() {
        return reportedViews;
    }

    public void setReportedViews(int reportedViews) {
        this.reportedViews = reportedViews;
    }

    /**
     * Called once per display; BannerStore treats a banner whose count has reached 0 as inactive.
     * Also marks the description dirty.
     */
    public void reduceRemainingViews() {
        remainingViews--;
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getType() {
        return type;
    }
}
