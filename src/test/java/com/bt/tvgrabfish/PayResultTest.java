/*
 * Checks that PayResult keeps semicolons and braces inside a value and splits only where a new
 * key={ begins.
 */
package com.bt.tvgrabfish;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PayResultTest {
	@Test
	public void keepsBracesAndSemicolonsInsideValues() {
		PayResult result = new PayResult("resultStatus={9000};memo={};result={subject=\"a;b\"&body={x}&success=\"true\"}");
		assertEquals("9000", result.getResultStatus());
		assertEquals("subject=\"a;b\"&body={x}&success=\"true\"", result.getResult());
	}
}
