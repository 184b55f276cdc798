/*
 * Empty type passed to Scheduler.loadSegment; it carries no data.
 */
package com.galvilor.core.segment;

public class Segment {
}
