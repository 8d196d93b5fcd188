package org.xx.armory.services.test;

/**
 * Street.
 * 
 * 
 */
interface Street {

	/**
	 * Get road.
	 * 
	 * @return Road.
	 */
	String getRoad();

	/**
	 * Get street number.
	 * 
	 * @return Number.
	 */
	int getNo();
}
