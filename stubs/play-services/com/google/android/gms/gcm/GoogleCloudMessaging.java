/*
 * Stand-in for the Google Play services class com.google.android.gms.gcm.GoogleCloudMessaging,
 * used here because Play services can't run under Robolectric.
 */
package com.google.android.gms.gcm;

/**
 * Holds the scope under which InstanceID hands out push tokens.
 */
public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
