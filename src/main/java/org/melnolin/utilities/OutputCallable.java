package org.melnolin.utilities;

/**
 * Receives the output of a protocol layer. source names the sending layer, detail may be null.
 */
public interface OutputCallable
{

	enum OutputType
	{
		INFO, WARNING, ERROR, OUTPUT, TRACE, DEBUG
	}

	void postUpdate(String source, OutputType type, String output, String detail);

}
