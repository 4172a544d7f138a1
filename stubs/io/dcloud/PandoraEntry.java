// Stand-in for the hybrid app runtime's SDK (no registry serves it): the app's entry activity,
// which hosts the page's web view.
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
