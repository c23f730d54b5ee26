/*
 * Holds merged simulation status: a current time, the earliest next time reported, a done counter,
 * a flags word, fixed totals, and inbound and outbound counts. merge, updateCounts and
 * incrementIgDone fold further reports into the mutable fields, and the other fields stay as
 * constructed. SimulationMergeObjectSerializer and SimulationMergeObjectDeserializer convert it to
 * and from a fixed 48-byte layout.
 */
package com.gallenia.modules.common;

import com.gallenia.digitaltwin.abstractions.SimulationStatus;

public class SimulationMergeObject {
    // Serialized layout (native byte order): two 64-bit times followed by eight 32-bit fields.
    public static final int SERIALIZED_SIZE = 48;

    private final long curSimTime;
    /**
     * -1 marks that no next time has been merged yet; merge replaces it with the first value it
     * receives.
     */
    private long minNextTime;
    private int numIgDone;
    private long flags;
    private final long totalIgs;
    private final long numHosts;
    private final long code;
    private final long reserved;
    private long numInbound;
    private long numOutbound;

    public SimulationMergeObject(
            long currentSimTime,
            long minNextTime,
            int numIgDone,
            long flags,
            long totalIgs,
            long numHosts,
            long code,
            long reserved,
            long numInbound,
            long numOutbound) {

        this.curSimTime = currentSimTime;
        this.minNextTime = minNextTime;
        this.numIgDone = numIgDone;
        this.flags = flags;
        this.totalIgs = totalIgs;
        this.numHosts = numHosts;
        this.code = code;
        this.reserved = reserved;
        this.numInbound = numInbound;
        this.numOutbound = numOutbound;
    }

    public long getCurSimTime() {
        return curSimTime;
    }

    public long getMinNextTime() {
        return minNextTime;
    }

    public int getNumIgDone() {
        return numIgDone;
    }

    public long getFlags() {
        return flags;
    }

    public long getTotalIgs() {
        return totalIgs;
    }

    public long getNumHosts() {
        return numHosts;
    }

    public long getCode() {
        return code;
    }

    public long getReserved() {
        return reserved;
    }

    public long getNumInbound() {
        return numInbound;
    }

    public long getNumOutbound() {
        return numOutbound;
    }

    /**
     * Keeps the smallest next time seen and treats -1 as empty. Starting from -1, merging 50, then
     * 30, then 70 leaves 30. A stop request sets bit 0x1 of flags and keeps the other bits; merge
     * never clears that bit.
     */
    public void merge(SimulationStatus status, long next) {
        if(next < minNextTime || minNextTime == -1)
            minNextTime = next;
        if(status == SimulationStatus.InstanceRequestedStop)
            flags |= 0x1;
    }

    /**
     * The int arguments are widened and added to the long totals, so negative arguments lower the
     * totals.
     */
    public void updateCounts(int numIn, int numOut){
        this.numInbound += numIn;
        this.numOutbound += numOut;
    }

    public void incrementIgDone(){
        ++this.numIgDone;
    }

    @Override
    public String toString() {
        return "SimulationMergeObject{" +
                "curSimTime=" + curSimTime +
                ", minNextTime=" + minNextTime +
                ", numIgDone=" + numIgDone +
                ", flags=" + flags +
                ", tot_igs=" + totalIgs +
                ", num_hosts=" + numHosts +
                ", code=" + code +
                ", reserved=" + reserved +
                ", num_inbound=" + numInbound +
                ", num_outbound=" + numOutbound +
                '}';
    }
}
