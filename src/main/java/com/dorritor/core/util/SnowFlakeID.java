/*
 * A single instance keeps the last timestamp and the counter as shared state, and the synchronized
 * nextId guards them.
 */
package com.dorritor.core.util;

/**
 * 雪花算法ID：41位时间戳(毫秒) + 5位数据中心 + 5位机器 + 12位序列号，同一实例内唯一且递增
 */
public class SnowFlakeID {
    private static final long EPOCH = 1577836800000L;   //2020-01-01 00:00:00 UTC
    private static final long SEQUENCE_BITS = 12L;
    private static final long WORKER_BITS = 5L;
    private static final long DATACENTER_BITS = 5L;
    private static final long SEQUENCE_MASK = (1L << SEQUENCE_BITS) - 1;

    private final long workerId;
    private final long datacenterId;
    private long sequence = 0L;
    private long lastTimestamp = -1L;

    /**
     * Neither ID is masked, so each must stay within 0..31 or its bits spill into the neighbouring
     * field.
     */
    public SnowFlakeID(long workerId, long datacenterId) {
        this.workerId = workerId;
        this.datacenterId = datacenterId;
    }

    public synchronized long nextId() {
        long timestamp = System.currentTimeMillis();
        if (timestamp > lastTimestamp) {
            lastTimestamp = timestamp;
            // A new millisecond restarts the counter at 0.
            sequence = 0L;
        } else {
            //同一毫秒内(或时钟回拨)递增序列号，序列号用完时借用下一毫秒
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0L) {
                lastTimestamp++;
            }
        }
        // Example: 1000 ms after EPOCH, with datacenter 1, worker 2 and sequence 3, this gives
        // (1000<<22)|(1<<17)|(2<<12)|3 = 4194443267.
        return ((lastTimestamp - EPOCH) << (SEQUENCE_BITS + WORKER_BITS + DATACENTER_BITS))
                | (datacenterId << (SEQUENCE_BITS + WORKER_BITS))
                | (workerId << SEQUENCE_BITS)
                | sequence;
    }
}
