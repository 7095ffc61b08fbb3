/*
 * Stand-in for the runtime's entry activity, which is outside code that can't be had here. It is a
 * plain Activity, declared in the manifest, so that PrivacyActivity's hand-off resolves.
 */
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
