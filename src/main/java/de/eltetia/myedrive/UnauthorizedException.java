/*
 * Checked exception that the Network request helpers throw on status 401 or 550.
 */
package de.eltetia.myedrive;

public class UnauthorizedException extends Exception {
}
