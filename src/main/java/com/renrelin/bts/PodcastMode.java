/*
 * Names the ways podcast audio is played; STREAM is the only one.
 */
package com.renrelin.bts;

enum PodcastMode {
    STREAM
}
