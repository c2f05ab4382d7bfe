/*
 * Field-less marker event whose type alone signals that user settings changed.
 */
package de.eltetia.myedrive.events;

public class UserSettingsChangedEvent {
}
