/*
 * Reads a format code and decimals flags after one skipped byte; writing puts the constant 2 in
 * that leading byte.
 */
package jpl2.documents.sections;

import java.io.IOException;

import jpl2.common.Data;

public class NumberFormat
{
	int formatCode = 0;
	int decimalsFlags = 0;


	public NumberFormat()
	{
	}


	public NumberFormat(Data data)
		throws IOException
	{
		data.skipBytes(1);
		formatCode = data.readUnsignedByte();
		decimalsFlags = data.readUnsignedByte();
	}


	public void toData(Data data)
		throws IOException
	{
		data.writeByte(2);
		data.writeByte(formatCode);
		data.writeByte(decimalsFlags);
	}
}
