/*
 * Contract for an ad that is loaded, then shown now or after loading.
 */
package app.ads;

public interface AdController {

  void load();

  void display(boolean immediately);
}
