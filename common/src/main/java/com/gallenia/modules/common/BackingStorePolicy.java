package com.gallenia.modules.common;

/**
 * Provides the different data sources that are associated with a read or write invocation
 */
public enum BackingStorePolicy {
    /**
     * Data does not flow from the cache to ADT, or vice versa
     */
    None((byte)0x00),
    /**
     * Data read from ADT will be cached and returned to the client
     */
    ReadThrough((byte)0x01),
    /**
     * Data written to the cache will be forwarded to ADT
     */
    WriteBehind((byte)0x02);

    /**
     * The values 0x01 and 0x02 are separate bits, matching Constants.READ_THROUGH and
     * WRITE_BEHIND, so both policies together read as 0x03.
     */
    private final byte bitFlags;
    private BackingStorePolicy(byte value)
    {
        bitFlags = value;
    }
    public byte getFlagsValue() {
        return this.bitFlags;
    }

    /**
     * returns the BackingStorePolicy whose flags equal the given bit flags, or None when no single
     * policy has them
     *
     * @param bitFlags flags from which the BackingStorePolicy object is created
     * @return BackingStorePolicy
     */
    public static BackingStorePolicy fromFlags(byte bitFlags) {
        for (BackingStorePolicy policy : values())
            if (policy.bitFlags == bitFlags)
                return policy;
        return BackingStorePolicy.None;
    }

    /**
     * Checks if the provided flags are set
     *
     * @param flags flags to check
     * @return True if provided flags are set, False otherwise
     */
    public static boolean hasFlag(BackingStorePolicy backingStorePolicy, byte flags) {
        // True when any of the given bits is set: hasFlag(ReadThrough, 0x03) is true although the
        // WriteBehind bit is clear.
        return ((backingStorePolicy.bitFlags & flags) != 0);
    }

    /**
     * Returns the policy's flags with the given flags added; the shared policy itself is unchanged
     *
     * @param flags flags to add
     * @return updated flags
     */
    public static byte addFlag(BackingStorePolicy backingStorePolicy, byte flags) {
        return (byte) (backingStorePolicy.bitFlags | flags);
    }

    /**
     * Returns the policy's flags with the given flags removed; the shared policy itself is
     * unchanged
     *
     * @param flags flags to remove
     * @return updated flags
     */
    public static byte removeFlag(BackingStorePolicy backingStorePolicy, byte flags) {
        return (byte) (backingStorePolicy.bitFlags & ~flags);
    }
}
