/*
 * Declares an empty final class with no members or behaviour.
 */
package com.beltavo.app;

public final /* synthetic */ class PrivacyActivity$$ExternalSyntheticApiModelOutline0 {
}
