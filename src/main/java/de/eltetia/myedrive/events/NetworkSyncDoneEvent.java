/*
 * Field-less marker event whose type alone signals that a network sync completed.
 */
package de.eltetia.myedrive.events;

public class NetworkSyncDoneEvent {}
