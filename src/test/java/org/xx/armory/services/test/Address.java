package org.xx.armory.services.test;

/**
 * Address.
 * 
 * 
 */
interface Address {

	/**
	 * Get city.
	 * 
	 * @return City.
	 */
	String getCity();

	/**
	 * Get street.
	 * 
	 * @return Street.
	 */
	Street getStreet();

	/**
	 * Set street.
	 * 
	 * @param street
	 *            Street.
	 */
	void setStreet(final Street street);
}
