// Play Games stand-in (see README.md).
package com.google.android.gms.common.api;

public interface Result {
	Status getStatus();
}
