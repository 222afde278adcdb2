package com.ea.nimble.tracking;

/**
 * Key types of the values sent with a SYNERGYTRACKING::CUSTOM event.
 */
public enum SynergyConstants {
    EVT_KEYTYPE_GAME_PRODUCTID(1),
    EVT_KEYTYPE_ENUMERATION(2),
    EVT_KEYTYPE_MTX_SELLID(3);

    /**
     * Use value, not ordinal(): the values start at 1, the ordinals at 0.
     */
    public final int value;

    SynergyConstants(int value) {
        this.value = value;
    }
}
