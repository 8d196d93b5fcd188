/*
 * Unit tests for Conditions.in and Conditions.notIn, matching an INTEGER parameter of value 6
 * against comma-separated lists. Each test gets a new derby session factory, which is closed
 * afterwards.
 */
package org.xx.armory.db.test;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.xx.armory.db.Conditions;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.SessionFactories;
import org.xx.armory.db.SessionFactory;

public final class TestConditions {

	private SessionFactory factory;

	@Before
	public void init() {
		factory = SessionFactories.createFactory("derby");
	}

	@After
	public void destroy() throws Exception {
		factory.close();
	}

	@Test
	public void testIn() {
		Parameter p = factory.newParameter("p1").setType(ParameterType.INTEGER).setValue(6).build();
		// Blanks around entries are tolerated, so the entry " 6 " still matches 6.
		Assert.assertTrue(Conditions.in(p.getValue(), "2,3,   4, 6 , 5"));
		Assert.assertFalse(Conditions.in(p.getValue(), null));
		Assert.assertFalse(Conditions.in(p.getValue(), ""));
		Assert.assertFalse(Conditions.in(p.getValue(), "3,4,5"));
	}

	@Test
	public void testNotIn() {
		Parameter p = factory.newParameter("p1").setType(ParameterType.INTEGER).setValue(6).build();
		Assert.assertFalse(Conditions.notIn(p.getValue(), "2,3,   4, 6 , 5"));
		// A null list makes both in and notIn false, while an empty list makes only notIn true.
		Assert.assertFalse(Conditions.notIn(p.getValue(), null));
		Assert.assertTrue(Conditions.notIn(p.getValue(), ""));
		Assert.assertTrue(Conditions.notIn(p.getValue(), "3,4,5"));
	}

}
