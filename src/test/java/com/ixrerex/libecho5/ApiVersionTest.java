/*
 * Checks that ApiVersion.getVersion returns exactly the expected version string.
 */
package com.ixrerex.libecho5;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ApiVersionTest
{
    @Test
    public void givesTheVersionString()
    {
        assertEquals("Echo5_API_v1.6.0", ApiVersion.getVersion());
    }
}
