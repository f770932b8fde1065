package dorvefen.nlp.common.classification;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds name-value parameters that are not
 * specific to a Classifier or a datapoint.
 */
public class Context
{
	/**
	 * Even number is expected for the param array.
	 * A non-null object is expected for param segment value.
	 * The contents of the array are copied to the internals for
	 * future access.
	 * When an pre-existing feature name is encoutnered the
	 * feature value is replaced with the one given as the next element
	 * in the param array.
	 *
	 * @see #addParam(String, Object)
	 */
	public void addParams(Object[] nvPairs)
	{
		// An odd length would leave a name without a value.
		if(nvPairs.length % 2 != 0){
			throw new RuntimeException("Not a valid name-value pair list!");
		}
		for(int i = 0; i < nvPairs.length; i += 2){
			map.put(nvPairs[i], nvPairs[i+1]);
		}
	}

	public void addParam(String name, Object value)
	{
		map.put(name, value);
	}

	/**
	 * Returns the value stored under the given name, or null if there is none.
	 */
	public Object getParam(String name)
	{
		return map.get(name);
	}

	/**
	 * Keys are plain Objects, so addParams accepts names that are not strings.
	 */
	protected Map<Object, Object> map = new HashMap<Object, Object>(7);
}
