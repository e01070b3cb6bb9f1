package com.elrobex.wardamusic;

/** SKELETON */
public enum PlayerType {
    STREAM
}
