package org.xx.armory.services.test;

import org.xx.armory.security.AuthenticationToken;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.services.impl.BasicServiceContext;

/**
 * Mock service context.
 * 
 * 
 */
public class MockServiceContext extends BasicServiceContext implements
		ServiceContext {

	/**
	 * Create a mock service context without a token.
	 */
	public MockServiceContext() {
		// do nothing.
	}

	/**
	 * Create a mock service context.
	 * 
	 * @param userId
	 *            User id to be used in the authentication token.
	 */
	public MockServiceContext(final String userId) {
		// Only this constructor sets a token; a context made with the no-arg constructor has no
		// token.
		this.setToken(new AuthenticationToken(userId));
	}
}
