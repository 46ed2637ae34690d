/*
 * Placeholder for the probe maker's data block that first-generation probes get beside their
 * firmware, which can't be had here. It has the size of two flash chunks and is written like the
 * real block.
 */
package com.st.stlinkupgrade.core;

final class V1Extension {
    static final byte[] DATA = new byte[6144];

    private V1Extension() {
    }
}
