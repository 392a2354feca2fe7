package com.almeren.client.android;

/**
 * The zone of the member's last position.
 */
enum Zone {
    /**
     * Reordering constants changes every ordinal(); UNKNOWN is ordinal 0.
     */
    UNKNOWN,
    MALL,
    OUTSIDE
}
