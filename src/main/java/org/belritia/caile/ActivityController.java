package org.belritia.caile;

/**
 * A controller that is associated with an Activity.
 */
public interface ActivityController extends Controller {
	/**
	 * The activity this controller is associated with.
	 */
	Activity getActivity();
}
