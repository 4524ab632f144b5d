/*
 * Stand-in for ICAFE (com.icafe4j), which no package registry serves: only the members that
 * ImageTools.extractXmpImage calls.
 */
package com.icafe4j.image.meta;

/**
 * The kinds of metadata read from an image.
 */
public enum MetadataType {
	XMP
}
