/*
 * Labels that sort each split path segment into one of two kinds.
 */
package com.calvodex.sdpod.v3api.xpath;

/**
 * BASIC is a plain name segment of a path, CRITERIA a segment with a "[?(...)]" filter.
 */
public enum TokenType {
    BASIC, CRITERIA
}
