/*
 * Gives the same fixed answers as AppBrainInterstitial, but does not override getAdName, so its
 * name comes from InterstitialHelperBase; each boolean hook returns false.
 */
package cum.hipHopMusic;

import android.app.Activity;

// Placeholder network: never ready and never shows an interstitial.
public final class FallbackInterstitial extends InterstitialHelperBase {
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

  @Override
  protected final void reset() {}
}
