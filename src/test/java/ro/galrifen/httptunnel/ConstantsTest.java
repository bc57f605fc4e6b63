/*
 * Checks that the four message-type byte constants hold different values by boxing them into a
 * set, where any duplicate would collapse.
 */
package ro.galrifen.httptunnel;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class ConstantsTest {

	@Test
	public void messageTypesAreDistinct() {
		assertEquals(4, new HashSet(Arrays.asList(new Byte[] {Constants.MESSAGE_TYPE_OPEN, Constants.MESSAGE_TYPE_CLOSE, Constants.MESSAGE_TYPE_DATA, Constants.MESSAGE_TYPE_PENDING})).size());
	}
}
