/*
 * ViewProvider that also reports a boolean through isViewReady.
 */
package ads.mediation;

public interface ViewProviderWithFlag extends ViewProvider {
  boolean isViewReady();
}
