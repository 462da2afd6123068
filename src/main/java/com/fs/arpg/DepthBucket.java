/*
 * A linked bucket that holds a key and a chain of sprites.
 */
package com.fs.arpg;

public final class DepthBucket { DepthBucket next; Sprite sprites; int key; }
