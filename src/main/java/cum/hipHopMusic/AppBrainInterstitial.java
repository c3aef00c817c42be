/*
 * Fills in InterstitialHelperBase for the network named "appbrain" with fixed answers: each
 * boolean hook returns false, the request type is AdType.DEFAULT, and the class holds no fields.
 */
package cum.hipHopMusic;

import android.app.Activity;

// Placeholder network: never ready and never shows an interstitial.
public final class AppBrainInterstitial extends InterstitialHelperBase {
  @Override
  public final String getAdName() {
    return "appbrain";
  }

  @Override
  protected final boolean canShow(Activity activity) { return false; }

  @Override
  protected final boolean isReady() { return false; }

  @Override
  protected final boolean tryShow(Activity activity) { return false; }

  @Override
  protected final int getRequestType() { return AdType.DEFAULT; }

  @Override
  protected final boolean isEnabled() { return false; }

  /**
   * With no fields to clear, reset has nothing to do.
   */
  @Override
  protected final void reset() {}
}
