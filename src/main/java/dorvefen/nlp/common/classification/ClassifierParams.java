package dorvefen.nlp.common.classification;

import dorvefen.util.Assertion;
import dorvefen.util.NumberUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates parameters to be passed to a Classifier or
 * used by a Trainer.
 *
 */
public class ClassifierParams
{
	public ClassifierParams()
	{
	}

	/**
	 * Will do a shallow copy.
	 */
	public ClassifierParams(ClassifierParams params)
	{
		// Only the map entries are copied; the Param objects are shared with the source.
		for(Map.Entry<String, Param> entry : params.paramMap.entrySet()){
			this.paramMap.put(entry.getKey(), entry.getValue());
		}
	}

	public void put(Param param)
	{
		// A later put under the same name replaces the earlier parameter.
		paramMap.put(param.getName(), param);
	}

	public void put(String name, Object value)
	{
		// Stored as OBJECT, so getInt, getReal and getString assertions reject it.
		paramMap.put(name, new Param(name, value, Param.OBJECT));
	}

	public void putStr(String name, String value)
	{
		paramMap.put(name, new Param(name, value));
	}

	public void putInt(String name, int value)
	{
		// Numbers are stored as strings and parsed again on every read.
		paramMap.put(name, new Param(name, String.valueOf(value), Param.INT));
	}

	public void putReal(String name, double value)
	{
		paramMap.put(name, new Param(name, String.valueOf(value), Param.REAL));
	}

	public void putBool(String name, boolean value)
	{
		paramMap.put(name, new Param(name, String.valueOf(value), Param.BOOL));
	}

	public Param get(String name)
	{
		return paramMap.get(name);
	}

	/**
	 * Checks for presence, regardless of value.
	 */
	public boolean hasParam(String name)
	{
		return paramMap.containsKey(name);
	}

	/**
	 * Returns the value assumed by the parameter in the object form
	 * with which it was stored.
	 */
	public Object getObject(String name)
	{
		Param p = paramMap.get(name);
		if(p != null){
			return p.getValue();
		}else{
			throw new RuntimeException("No parameter with name:"+name);
		}
	}

	/**
	 * Returns the value assumed by the parameter typcased
	 * into an Int if it was stored as such. An exception will occur if it wasn't an INT
	 */
	public int getInt(String name)
	{
		Param p = paramMap.get(name);
		Assertion.assertNotNull(p, name);
		Assertion.assertTrue(p.getType() == Param.INT, name);
		return p.getInt();
	}

	public boolean getBool(String name)
	{
		Param p = paramMap.get(name);
		Assertion.assertNotNull(p);
		Assertion.assertTrue(p.getType() == Param.BOOL);
		return p.getBool();
	}

	/**
	 * Returns the value assumed by the parameter typcased
	 * into a double if it was stored as such. An exception will occur if it wasn't a REAL
	 */
	public double getReal(String name)
	{
		Param p = paramMap.get(name);
		Assertion.assertNotNull(p, name);
		Assertion.assertTrue(p.getType() == Param.REAL, name);
		return p.getReal();
	}

	/**
	 * Returns the value assumed by the parameter typcased
	 * into a string if it was stored as such.
	 */
	public String getString(String name)
	{
		Param p = paramMap.get(name);
		Assertion.assertNotNull(p, name);
		// PATH values are also returned, since they are stored as strings too.
		Assertion.assertTrue(p.getType() == Param.STRING || p.getType() == Param.PATH);
		return (String) p.getValue();
	}

	/**
	 * A convenience method to speed things up for classifiers
	 * they are trained and run on the same feature representation
	 * and are assumed to require the same kernel type
	 * and constant C passed in in ParamInfo.
	 *
	 */
	public void put(String trainingFile, String modelFile, String testFile, ParamInfo pi)
	{
		put(trainingFile, modelFile, testFile);
		put(pi);
	}

	/**
	 * A convenience method to speed things up for trainers.
	 */
	public void put(String trainingFile, String modelFile, String testFile)
	{
		putStr("training.file", trainingFile);
		if(testFile != null){
			putStr("testing.file", testFile);
		}
		if(modelFile == null){
			// by default assign a model file name
			// based of the training file name.
			modelFile = trainingFile.replaceAll("\\.\\w+$", "") + ".mdl";
		}
		putStr("model.file", modelFile);
	}

	/**
	 * A convenience method to speed things up for all cases
	 * when they are running on the same feature representation,
	 * the kernel type, C and cost factor.
	 */
	public void put(ParamInfo pi)
	{
		// C is put only when positive; otherwise it is left unset.
		if(pi.getC() > 0.0){
			putReal("C", pi.getC());
		}
		putReal("costFactor", pi.costFactor);
		// Kernel codes: 1 is poly with a fixed degree of 2, 2 is rbf with gamma, and 3 is linear.
		if(pi.kernelType == 2){
			putStr("kernel.type", "rbf");
			putReal("gamma", pi.getGamma());
		}else if(pi.kernelType == 1){
			putStr("kernel.type", "poly");
			putInt("degree", 2);
		}else if(pi.kernelType == 3){
			putStr("kernel.type", "linear");
		}else{
			throw new RuntimeException("Unsupported kernel type!");
		}
	}

	/**
	 * A convenience class to encapsulate an individual parameter :<br>
	 * name =:= value pair.
	 */
	public static class Param
	{
		public Param(String name, Object value, int type)
		{
			this.name = name;
			this.value = value;
			this.type = type;
		}

		public Param(String name, String value)
		{
			this(name, value, STRING);
		}

		public String getName()
		{
			return name;
		}

		/**
		 * Returns the value as an Object, the most general
		 * type.
		 */
		public Object getValue()
		{
			return value;
		}

		public int getType()
		{
			return type;
		}

		/**
		 * Tries to return this param's value
		 * as an int or throws an exception.
		 */
		public int getInt()
		{
			return NumberUtils.getInt(value.toString());
		}

		/**
		 * Tries to return this param's value
		 * as a double or throws an exception.
		 */
		public double getReal()
		{
			return NumberUtils.getDouble(value.toString());
		}

		/**
		 * Returns this param's value
		 * as a boolean.
		 */
		public boolean getBool()
		{
			// Any text other than a case-insensitive "true" yields false.
			return Boolean.parseBoolean(value.toString());
		}

		String name;
		Object value;
		int type = STRING;

		public static final int STRING = 1;
		public static final int INT = 2;
		public static final int REAL = 3;
		public static final int BOOL = 4;
		public static final int PATH = 5;
		public static final int OBJECT = 6;
	}

	/**
	 * Map of name -> Param(value,type).
	 */
	protected Map<String, Param> paramMap = new HashMap<String, Param>();
}
