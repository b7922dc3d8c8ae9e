package org.mitatix.jigle;

/**
 * An event of WiGLE: type 0 carries the loaded JiGLEDataSet, or null.
 */
public class WiGLEEvent
{
	private int type;
	private Object data;
	
	/**
	 * data is not checked against type; listeners cast it themselves.
	 */
	public WiGLEEvent(int type, Object data)
	{
		this.type = type;
		this.data = data;
	}
	
	public int getType()
	{
		return type;
	}
	
	public Object getData()
	{
		return data;
	}
}
