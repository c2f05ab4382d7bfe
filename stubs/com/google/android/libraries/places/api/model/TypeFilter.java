// Stand-in for the Places SDK's prediction type filter.
package com.google.android.libraries.places.api.model;

public enum TypeFilter { ADDRESS }
