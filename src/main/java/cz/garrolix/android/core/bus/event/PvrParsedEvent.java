/*
 * Empty event whose posting alone is the signal; it holds no data.
 */
package cz.garrolix.android.core.bus.event;

public class PvrParsedEvent {}
