/*
 * Stand-in for the com.texfilter GL filter renderer, which can't be had: the filters run on the CPU.
 * TexFilter is the base of every filter: it changes ARGB pixels of a width x height image in place.
 */
package com.texfilter;

public abstract class TexFilter {
    protected abstract void apply(int[] pixels, int width, int height);
}
