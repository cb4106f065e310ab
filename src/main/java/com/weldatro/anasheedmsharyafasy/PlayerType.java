package com.weldatro.anasheedmsharyafasy;

/**
 * How tracks are played; the app streams them (or plays their download when the cache holds it).
 */
public enum PlayerType {
    STREAM
}
