package com.elrobex.wardamusic;

/** A client of AudioCacheService; the screen drops its reference when the service disconnects. */
interface AudioCacheClient {
}
