package org.xx.armory.services.test;

import java.math.BigDecimal;

/**
 * Account.
 * 
 * 
 */
interface Account {

	/**
	 * Get name.
	 * 
	 * @return Name.
	 */
	String getName();

	/**
	 * Get age.
	 * 
	 * @return Age.
	 */
	int getAge();

	/**
	 * Get balance.
	 * 
	 * @return Balance.
	 */
	BigDecimal getAllBalance();

	/**
	 * Get address.
	 * 
	 * @return Address.
	 */
	Address getAddress();

	/**
	 * Set address.
	 * 
	 * @param address
	 *            Address.
	 */
	void setAddress(final Address address);

	/**
	 * Dump account information.
	 * 
	 * @param factor
	 *            Multiple factor.
	 * @return Dumped string followed with balance multiplied by a factor.
	 */
	String dump(final BigDecimal factor);
}
