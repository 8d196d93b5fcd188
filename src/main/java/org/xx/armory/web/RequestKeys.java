package org.xx.armory.web;

/**
 * Class {@code RequestKeys} is holding the {@code HttpServletRequest} keys.
 */
@Deprecated
public interface RequestKeys {

	/** The original request path: {@value} */
	String ORIGINAL_REQ_PATH = "__original_req_path__";

	/** The view data: map */
	String VIEW_DATA = "__view_data__";
}
