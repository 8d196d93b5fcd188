package org.xx.armory.services.test;

import java.math.BigDecimal;

/**
 * Account for unit test whose address is a {@link MockNamedAddress} unless
 * another one is set.
 * 
 * 
 */
public final class MockNamedAddressAccount implements Account {

	/**
	 * Name.
	 */
	private String name;

	/**
	 * Age.
	 */
	private int age;

	/**
	 * Balance.
	 */
	private BigDecimal allBalance;

	/**
	 * Address, created on first read when not set.
	 */
	private Address address;

	/**
	 * Create an empty account, for bean prototypes.
	 */
	public MockNamedAddressAccount() {
		// do nothing.
	}

	/**
	 * Create a mock account.
	 * 
	 * @param name
	 *            Name.
	 * @param age
	 *            Age.
	 * @param allBalance
	 *            Balance.
	 */
	public MockNamedAddressAccount(final String name, final int age,
			final BigDecimal allBalance) {
		this.name = name;
		this.age = age;
		this.allBalance = allBalance;
	}

	@Override
	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	@Override
	public int getAge() {
		return this.age;
	}

	public void setAge(final int age) {
		this.age = age;
	}

	@Override
	public BigDecimal getAllBalance() {
		return this.allBalance;
	}

	public void setAllBalance(final BigDecimal allBalance) {
		this.allBalance = allBalance;
	}

	@Override
	public Address getAddress() {
		if (this.address == null) {
			this.address = new MockNamedAddress();
		}
		return this.address;
	}

	@Override
	public void setAddress(final Address address) {
		this.address = address;
	}

	@Override
	public String dump(final BigDecimal factor) {
		return this.name + "," + this.age + ","
				+ this.allBalance.multiply(factor);
	}
}
