package org.xx.armory.services.test;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;

/**
 * Address for unit test.
 * 
 * 
 */
class MockAddress implements Address {

	/**
	 * City.
	 */
	private String city;

	/**
	 * Street.
	 */
	@Resource
	private Street street;

	/**
	 * Create a demo address.
	 */
	public MockAddress() {
		this.city = "Demo city";
	}

	/**
	 * Create a mock address.
	 * 
	 * @param city
	 *            City.
	 */
	public MockAddress(final String city) {
		// The constructor trims the city, so " X " becomes "X"; StringUtils.trim keeps null as
		// null. setCity below stores its value untrimmed.
		this.city = StringUtils.trim(city);
	}

	/**
	 * Get city.
	 * 
	 * @return City.
	 */
	@Override
	public String getCity() {
		return this.city;
	}

	/**
	 * Set city.
	 * 
	 * @param city
	 *            City.
	 */
	public void setCity(final String city) {
		this.city = city;
	}

	/**
	 * Get street.
	 * 
	 * @return Street.
	 */
	@Override
	public Street getStreet() {
		return this.street;
	}

	/**
	 * Set street.
	 * 
	 * @param street
	 *            Street.
	 */
	@Override
	public void setStreet(final Street street) {
		this.street = street;
	}

	/**
	 * String representation.
	 * 
	 * @return City and street information in braces.
	 */
	@Override
	public String toString() {
		// A street that was never set prints as "null".
		return "{city=" + this.city + ",street=" + this.street + "}";
	}
}
