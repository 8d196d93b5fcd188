package org.xx.armory.services.test;

/**
 * Named address for unit test.
 * 
 * 
 */
final class MockNamedAddress extends MockAddress implements Address {

	/**
	 * Create a mock address with city named ABC.
	 */
	public MockNamedAddress() {
		// Passes through the parent constructor, so "ABC" is trimmed.
		super("ABC");
	}

	/**
	 * Create a mock address.
	 * 
	 * @param city
	 *            City.
	 */
	public MockNamedAddress(final String city) {
		super(city);
	}
}
