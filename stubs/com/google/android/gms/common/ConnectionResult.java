// Play Games stand-in (see README.md).
package com.google.android.gms.common;

public class ConnectionResult {
}
