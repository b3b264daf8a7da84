/*
 * Declares an empty class with no fields or methods.
 */
package com.google.zxing.client.android;

public class LocationHandler {
}
