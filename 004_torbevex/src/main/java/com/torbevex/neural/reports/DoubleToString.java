/*
 * Turns a fraction into a percent string. The "%" pattern multiplies by 100, so 0.1234 gives
 * "12.34%" from getFormattedString and "12.3%" from getFormattedString2. Either method returns
 * null if formatting throws.
 */
package com.torbevex.neural.reports;

import java.text.DecimalFormat;

public class DoubleToString 
{
	
	public DoubleToString()
	{
		
	}
	
	public String getFormattedString(double dd)
	{
		try
		{
			DecimalFormat df1 = new DecimalFormat("###0.00%");
			String s = df1.format(dd);
			return s;
		}
		catch(Exception e)
		{ 
			e.printStackTrace();
			return null;
		}
	}
	
	public String getFormattedString2(double dd)
	{
		try
		{
			DecimalFormat df1 = new DecimalFormat("###0.0%");
			String s = df1.format(dd);
			return s;
		}
		catch(Exception e)
		{ 
			e.printStackTrace();
			return null;
		}
	}

}
