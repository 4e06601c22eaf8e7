/*
 * Single-constant enum; no other mode is defined.
 */
package com.nortaza.jw_music;

/**
 * AUTOMATIC: entries that name a remote playlist are fetched and replaced by its entries on build.
 */
public enum ExpandMode {
    AUTOMATIC
}
